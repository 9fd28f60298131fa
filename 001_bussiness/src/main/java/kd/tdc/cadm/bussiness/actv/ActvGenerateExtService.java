/*
 * Wraps remote calls to the hrcs IHRCSActivityService through HRMServiceHelper.invokeHRMPService,
 * one method per remote operation. Each method casts the untyped result to the type it expects and
 * logs the call and its result. The two scheme lookups request the same field list of scheme entry
 * activity and business-object fields. The batch task methods only log the success flag of the
 * returned OperationResult. Apart from the logger the class holds no state, and ActivityConsumer
 * obtains it as a singleton.
 */
package kd.tdc.cadm.bussiness.actv;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 转调hrcs服务
 * 活动生成扩展服务
 */
public class ActvGenerateExtService {

    private static final Log logger = LogFactory.getLog(ActvGenerateExtService.class);

    /**
     * Sends the bill together with a field list and returns the raw result map unchanged;
     * getActivitySchemeFromWorkflow unwraps it.
     */
    public Map<String, Object> getActivitySchemeMapFromWorkflow(DynamicObject bill) {
        logger.info("call hrcs getActivitySchemeFromWorkflow， bill: {}", bill);
        Map<String, Object> resultMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "getActivitySchemeFromWorkflow", new Object[]{bill, "id,actschemeentry.activity,actschemeentry.activity,actschemeentry.actbizobj,actschemeentry.actinfo.actbizobj"});
        logger.info("getActivitySchemeByNumberAndVersion result, {}", resultMap);
        return resultMap;
    }
    
    public DynamicObject getActivitySchemeFromWorkflow(DynamicObject bill) {
        Map<String, Object> resultMap = getActivitySchemeMapFromWorkflow(bill);
        // The map must hold a Boolean under "success", since unboxing a missing entry throws. A
        // false value yields null, and only a true value returns the "data" entry.
        boolean success = (boolean) resultMap.get("success");
        if (!success) {
            return null;
        }
        return (DynamicObject) resultMap.get("data");
    }

    public DynamicObject getActvScheme(Long schemeId){
        logger.info("call hrcs getActivitySchemeByID， schemeId: {}", schemeId);
        // Here the field list comes first and the scheme id second, the reverse of the workflow
        // variant's bill-then-fields order.
        DynamicObject activityPlan = (DynamicObject) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "getActivitySchemeByID",
                new Object[]{"id,actschemeentry.activity,actschemeentry.activity,actschemeentry.actbizobj,actschemeentry.actinfo.actbizobj", schemeId});
        logger.info("getActivitySchemeByID result, {}", activityPlan);
        return activityPlan;
    }

    public void batchTerminateTask(List<Long> taskIds, String msg) {
        logger.info("call hrcs getActivitySchemeByID， taskIds: {}， msg: {}", taskIds, msg);
        OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "batchTerminateTask", new Object[]{taskIds, msg});
        // A failed result is only logged, and callers receive no signal of it.
        logger.info("batchTerminateTask, result: {}", result.isSuccess());
    }

    public void updateTaskBindBillInfo(Long taskId, Long bindBizBillId, String bindBizNum) {
        logger.info("call hrcs updateTaskBindBillInfo， taskId: {}， bindBizBillId: {}, bindBizNum: {}", taskId, bindBizBillId, bindBizNum);
        // The remote result is not read, so the caller cannot tell whether the write-back took
        // effect.
        HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "updateTaskBindBillInfo", new Object[]{taskId, bindBizBillId, bindBizNum});
    }

    public void batchRejectTask(List<Long> taskIds, String msg) {
        logger.info("call hrcs batchRejectTask, taskIds: {}, msg: {}", taskIds, msg);
        // Start time is taken just before the remote call, so the logged cost covers only the
        // remote round trip.
        long startTime = System.currentTimeMillis();
        OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "batchRejectTask", new Object[]{taskIds, msg});
        logger.info("batchRejectTask result: {},costTime============:{}", result.isSuccess(), System.currentTimeMillis() - startTime);
    }

    public void batchConsentTask(List<Long> taskIds, String msg) {
        logger.info("call hrcs batchConsentTask, taskIds: {}, msg: {}", taskIds, msg);
        OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "batchConsentTask", new Object[]{taskIds, msg});
        // As with the other batch calls, the success flag is logged and not returned.
        logger.info("batchConsentTask result: {}", result.isSuccess());
    }

    public Map<String, String> getActivitySchemeDomainParams(long activitySchemeId, long activityId) {
        logger.info("call hrcs getActivitySchemeDomainParams, activitySchemeId: {}, activityId: {}", activitySchemeId, activityId);
        List<DynamicObject> result = (List<DynamicObject>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "getActivitySchemeDomainParams", new Object[]{activitySchemeId, activityId});
        logger.info("batchConsentTask result: {}", result);
        // Builds paramnumber to paramvalue: rows (P1, "A") and (P2, "B") give {P1=A, P2=B}.
        // Collectors.toMap throws IllegalStateException on a repeated paramnumber and
        // NullPointerException on a null paramvalue.
        Map<String, String> scenePolicyMap = result.stream().collect(Collectors.toMap(item -> item.getString("paramnumber"), item -> item.getString("paramvalue")));
        return scenePolicyMap;
    }

    public DynamicObject[] getActivityByAppointBillId(long appointBillId) {
        logger.info("call hrcs getActivityInsByBizBillId, BizBillId: {0}", appointBillId);
        // The first remote argument is an empty string and the bill id is sent as text; the
        // array's length is read right after for logging.
        DynamicObject[] activityInstances = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "getActivityInsByBizBillId", new Object[]{"", String.valueOf(appointBillId)});
        logger.info("getActivityInsByBizBillId result.size: {0}", activityInstances.length);
        return activityInstances;
    }
}
