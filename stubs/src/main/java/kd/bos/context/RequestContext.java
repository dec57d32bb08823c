/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.context;

/**
 * 请求上下文：当前登录用户（替身中为固定的管理员）。
 */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserName() {
        return "administrator";
    }
}
