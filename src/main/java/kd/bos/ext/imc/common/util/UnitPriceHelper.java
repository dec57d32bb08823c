/*
 * Derives unit prices and quantities, rounding half-up to eight decimals. A zero divisor or a zero
 * result is refused with a localized business exception. The two tax methods use amount divided by
 * quantity when both are non-zero, and otherwise convert through 1 + rate. The rate must therefore
 * be a fraction such as 0.13, not a percentage.
 */
package kd.bos.ext.imc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 单价、数量计算，保留8位小数
 */
public class UnitPriceHelper {

    private static final int SCALE = 8;

    /**
     * 金额除以数量得单价，或除以单价得数量
     */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal divisor) {
        if (MathUtils.isNullOrZero(divisor)) {
            throw new KDBizException(ResManager.loadKDString("数量或单价为0，无法计算", "UnitPriceHelper_0", "bos-ext-imc"));
        }
        BigDecimal result = amount.divide(divisor, SCALE, RoundingMode.HALF_UP);
        // A small amount over a large divisor rounds to zero and is refused here. For example, 1 /
        // 300000000 at eight places gives 0.
        if (MathUtils.isNullOrZero(result)) {
            throw new KDBizException(ResManager.loadKDString("计算出的单价或数量为0，请检查金额", "UnitPriceHelper_1", "bos-ext-imc"));
        }
        // Only this method strips zeros, so 10 / 4 yields 2.5 here. The tax methods keep eight
        // decimal places.
        return result.stripTrailingZeros();
    }

    /**
     * 不含税情况下求含税单价：有含税金额时为含税金额/数量，否则为不含税单价*(1+税率)
     */
    public static BigDecimal getTaxUnitPriceByBHS(BigDecimal taxRate, BigDecimal num, BigDecimal taxAmount, BigDecimal unitPrice) {
        if (!MathUtils.isNullOrZero(taxAmount) && !MathUtils.isNullOrZero(num)) {
            return taxAmount.divide(num, SCALE, RoundingMode.HALF_UP);
        }
        // Example: a price of 100 at rate 0.13 gives 113.00000000.
        return unitPrice.multiply(BigDecimal.ONE.add(taxRate)).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 含税情况下求不含税单价：有不含税金额时为金额/数量，否则为含税单价/(1+税率)
     */
    public static BigDecimal getUnitPriceByHS(BigDecimal taxRate, BigDecimal num, BigDecimal amount, BigDecimal taxUnitPrice) {
        if (!MathUtils.isNullOrZero(amount) && !MathUtils.isNullOrZero(num)) {
            return amount.divide(num, SCALE, RoundingMode.HALF_UP);
        }
        // Example: a price of 113 at rate 0.13 gives 100.00000000.
        return taxUnitPrice.divide(BigDecimal.ONE.add(taxRate), SCALE, RoundingMode.HALF_UP);
    }
}
