/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }
}
