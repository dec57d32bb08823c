/*
 * Turns a data package's primary key, or any other value, into a long, and gives 0 for null or
 * text that is not a whole number.
 */
package kd.bos.ext.imc.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtil {

    /**
     * 取基础资料的主键或值的长整型，没有或不是数字时为0
     */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        try {
            // Decimal text such as "12.5" also fails parseLong and gives 0.
            return value == null ? 0L : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
