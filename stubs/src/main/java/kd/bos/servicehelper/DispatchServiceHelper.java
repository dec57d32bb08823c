/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 微服务调用：按云、应用、服务名找到 kd.{cloud}.{app}.{service} 的替身，调用其同名静态方法。
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Class<?> service = Class.forName("kd." + cloudId + "." + appId + "." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    // Calls the first method matching name and arity locally, where the platform
                    // dispatches to a remote microservice.
                    return method.invoke(null, params);
                }
            }
            throw new IllegalArgumentException("服务不存在：" + serviceName + "." + methodName);
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new IllegalArgumentException("服务不存在：" + serviceName, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
