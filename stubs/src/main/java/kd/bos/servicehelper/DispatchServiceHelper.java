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
        Class<?> service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalArgumentException("no service " + appId + "/" + serviceName);
        }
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
            throw new IllegalStateException(serviceName + "." + methodName + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(serviceName + "." + methodName + " failed", e);
        }
        throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
    }
}
