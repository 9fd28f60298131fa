// Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRMServiceHelper: a call to another app's service goes to the
// stand-in class kd.hr.<app>.standin.<service>, whose public method of that name and arity answers from the stored data.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        String className = "kd.hr." + appId + ".standin." + serviceName;
        try {
            Class<?> service = Class.forName(className);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service.newInstance(), params);
                }
            }
            throw new IllegalStateException("service " + appId + "." + serviceName + " has no method " + methodName + "/" + params.length);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service " + appId + "." + serviceName, e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
