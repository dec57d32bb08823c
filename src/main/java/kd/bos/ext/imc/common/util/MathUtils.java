/*
 * Uses compareTo so that a zero at any scale, such as 0.00, counts as zero, which equals would not
 * do.
 */
package kd.bos.ext.imc.common.util;

import java.math.BigDecimal;

public class MathUtils {

    public static boolean isNullOrZero(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }
}
