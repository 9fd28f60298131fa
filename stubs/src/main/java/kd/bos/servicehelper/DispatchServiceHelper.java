// Stand-in for the platform class kd.bos.servicehelper.DispatchServiceHelper: calls a method of a
// stand-in platform service by name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.print.service.BosPrintService;

public class DispatchServiceHelper {

    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("bos/BosPrintService", BosPrintService.class);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... paras) {
        // Only services registered in SERVICES can be reached in this stub, unlike the platform,
        // which dispatches the call to the service named by the application id and service name.
        Class<?> service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalArgumentException("no service " + appId + "/" + serviceName);
        }
        return invoke(service, methodName, paras);
    }

    /** Stand-in: calls the service's public method of that name and arity on a new instance (HRMServiceHelper too). */
    public static Object invoke(Class<?> service, String methodName, Object[] paras) {
        try {
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                    return method.invoke(service.newInstance(), paras);
                }
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(service.getSimpleName() + "." + methodName + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(service.getSimpleName() + "." + methodName + " failed", e);
        }
        throw new IllegalArgumentException("no method " + service.getSimpleName() + "." + methodName + "/" + paras.length);
    }
}
