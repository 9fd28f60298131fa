// Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRMServiceHelper: a call to another app's service goes to the
// stand-in class kd.hr.<app>.standin.<service>, whose public method of that name and arity answers from the stored data.
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        try {
            Class<?> service = Class.forName("kd.hr." + appId + ".standin." + serviceName);
            return DispatchServiceHelper.invoke(service, methodName, args == null ? new Object[0] : args);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service " + appId + "." + serviceName, e);
        }
    }
}
