/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
