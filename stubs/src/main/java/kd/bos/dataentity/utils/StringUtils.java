/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }
}
