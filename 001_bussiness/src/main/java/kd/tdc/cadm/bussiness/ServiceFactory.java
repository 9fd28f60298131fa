/*
 * Resolves service instances through the platform's TypesContainer, which returns one shared
 * singleton per class name and registers it on first request. Callers either pass a Class, whose
 * full name is used directly, or a form key, which the static map translates to an implementation
 * class name. An unknown form key fails with a localized RuntimeException that names the key.
 */
package kd.tdc.cadm.bussiness;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * Maps form keys to fully qualified implementation class names. It is filled once in the
     * static block and only read after that.
     */
    private static final Map<String, String> serviceMap = new HashMap<>(16);
    static {
        serviceMap.put("cadm_examinebill", "kd.tdc.cadm.bussiness.domain.examine.service.ExamineBillDomainService");
        serviceMap.put("cadm_publicity", "kd.tdc.cadm.bussiness.domain.publicity.service.PublicityBillDomainService");
        serviceMap.put("cadm_appointrelease", "kd.tdc.cadm.bussiness.domain.release.service.ReleaseBillDomainService");
        serviceMap.put("cadm_reviewbill", "kd.tdc.cadm.bussiness.domain.review.service.ReviewBillDomainService");
        serviceMap.put("cadm_appointaudit", "kd.tdc.cadm.bussiness.domain.appointaudit.service.AppointAuditDomainService");
        serviceMap.put("cadm_appointissue", "kd.tdc.cadm.bussiness.domain.issue.service.IssueBillDomainService");
        serviceMap.put("cadm_brewbill", "kd.tdc.cadm.bussiness.domain.brew.service.BrewBillDomainService");
        serviceMap.put("cadm_nominatebill", "kd.tdc.cadm.bussiness.application.service.NominateApplicationService");
    }

    public static <T> T getService(Class<T> clazz){
        // The cast is unchecked; the registered instance is the one created for clazz's own name,
        // so it matches T.
        return (T) TypesContainer.getOrRegisterSingletonInstance(clazz.getName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // A form key missing from serviceMap fails here before any instance is created.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "tdc-cadm-business"), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
