/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.dataentity.resource;

/**
 * 多语言资源：只有默认文本。
 */
public class ResManager {
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
