// Stand-in for the hrcs app's activity service IHRCSActivityService: activity schemes are the stored hrcs_activityscheme rows
// (entitynumber = the bill form whose workflow uses the scheme; entry actschemeentry with activity, sub-entries actinfo with
// actbizobj and actparam with paramnumber/paramvalue); activity instances and their tasks are the stored hrcs_activityins rows
// (bizbillid, bindbizkey, activity, taskstatus pending/consented/rejected/terminated, opinion, bindbizbillid, bindbiznum).
package kd.hr.hrcs.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

public class IHRCSActivityService {

    private static final String SCHEME = "hrcs_activityscheme";
    private static final String INSTANCE = "hrcs_activityins";

    /**
     * success/data: the scheme used by the workflow of the bill's form; success false with errorMsg when there is none.
     */
    public Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject bill, String properties) {
        Map<String, Object> result = new HashMap<>();
        String formId = bill.getDataEntityType().getName();
        for (DynamicObject scheme : Store.all(SCHEME)) {
            if (formId.equals(scheme.getString("entitynumber"))) {
                result.put("success", Boolean.TRUE);
                result.put("data", scheme);
                return result;
            }
        }
        result.put("success", Boolean.FALSE);
        result.put("errorMsg", "单据 " + formId + " 的流程未配置活动方案。");
        return result;
    }

    public DynamicObject getActivitySchemeByID(String properties, Long schemeId) {
        return Store.load(SCHEME, schemeId);
    }

    /**
     * The domain params (paramnumber, paramvalue) of the activity within the scheme.
     */
    public List<DynamicObject> getActivitySchemeDomainParams(Long schemeId, Long activityId) {
        List<DynamicObject> params = new ArrayList<>();
        DynamicObject scheme = Store.load(SCHEME, schemeId);
        if (scheme != null) {
            for (DynamicObject entry : scheme.getDynamicObjectCollection("actschemeentry")) {
                if (entry.getLong("activity_id") == activityId) {
                    params.addAll(entry.getDynamicObjectCollection("actparam"));
                }
            }
        }
        return params;
    }

    /**
     * The activity instances started for the business bill (the bill form is not needed: ids are unique).
     */
    public DynamicObject[] getActivityInsByBizBillId(String bizObjNumber, String bizBillId) {
        List<DynamicObject> instances = new ArrayList<>();
        for (DynamicObject instance : Store.all(INSTANCE)) {
            if (bizBillId.equals(instance.getString("bizbillid"))) {
                instances.add(instance);
            }
        }
        return instances.toArray(new DynamicObject[0]);
    }

    public void updateTaskBindBillInfo(Long taskId, Long bindBizBillId, String bindBizNum) {
        DynamicObject task = Store.load(INSTANCE, taskId);
        if (task == null) {
            throw new IllegalStateException("hrcs task " + taskId + " not found");
        }
        task.set("bindbizbillid", bindBizBillId);
        task.set("bindbiznum", bindBizNum);
        Store.save(task);
    }

    public OperationResult batchConsentTask(List<Long> taskIds, String opinion) {
        return close(taskIds, "consented", opinion);
    }

    public OperationResult batchRejectTask(List<Long> taskIds, String opinion) {
        return close(taskIds, "rejected", opinion);
    }

    public OperationResult batchTerminateTask(List<Long> taskIds, String opinion) {
        return close(taskIds, "terminated", opinion);
    }

    /**
     * Closes each pending task with the new status; a task that is missing or no longer pending is an error.
     */
    private static OperationResult close(List<Long> taskIds, String status, String opinion) {
        OperationResult result = new OperationResult();
        for (Long taskId : taskIds) {
            DynamicObject task = Store.load(INSTANCE, taskId);
            if (task == null || !"pending".equals(task.getString("taskstatus"))) {
                result.getAllErrorOrValidateInfo().add(new OperateInfo(taskId, "任务不存在或已处理。"));
                continue;
            }
            task.set("taskstatus", status);
            task.set("opinion", opinion);
            Store.save(task);
            result.getSuccessPkIds().add(taskId);
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }
}
