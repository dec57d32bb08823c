/*
 * Checks edge cases of TaxRateUtil and UnitPriceHelper: a rate of one or more is read as a
 * percentage, a zero divisor is refused with KDBizException, and results come from a given amount
 * rather than from the rate.
 */
package kd.bos.ext.imc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class UnitPriceHelperTest {

    @Test
    void rateOfOneOrMoreIsAPercentage() {
        assertEquals("0.01", TaxRateUtil.convertTaxRate("1"));
        assertEquals("0.5", TaxRateUtil.convertTaxRate("0.5"));
    }

    @Test
    void zeroDivisorIsRefused() {
        assertThrows(KDBizException.class, () -> UnitPriceHelper.calcPriceOrNum(BigDecimal.TEN, BigDecimal.ZERO));
    }

    @Test
    void givenAmountsArePreferredToTheRate() {
        BigDecimal rate = new BigDecimal("0.13");
        // 339÷3 gives 113.00000000 at eight decimals and 100÷3 gives 33.33333333, in both cases
        // without applying the 0.13 rate.
        assertEquals(new BigDecimal("113.00000000"), UnitPriceHelper.getTaxUnitPriceByBHS(rate, new BigDecimal("3"), new BigDecimal("339"), BigDecimal.ONE));
        assertEquals(new BigDecimal("33.33333333"), UnitPriceHelper.getUnitPriceByHS(rate, new BigDecimal("3"), new BigDecimal("100"), BigDecimal.ONE));
    }
}
