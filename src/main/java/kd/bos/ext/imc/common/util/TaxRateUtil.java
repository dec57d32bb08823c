/*
 * Normalizes a tax rate string to a plain decimal fraction.
 */
package kd.bos.ext.imc.common.util;

import java.math.BigDecimal;

public class TaxRateUtil {

    /**
     * 税率转为小数：大于等于1的按百分数处理，如13转为0.13
     */
    public static String convertTaxRate(String taxRate) {
        BigDecimal rate = new BigDecimal(taxRate);
        // Exactly 1 also counts as a percentage and becomes 0.01. Text that is not a number throws
        // from the BigDecimal constructor.
        if (rate.compareTo(BigDecimal.ONE) >= 0) {
            rate = rate.movePointLeft(2);
        }
        // For example, "13" and "0.130" both give "0.13".
        return rate.stripTrailingZeros().toPlainString();
    }
}
