/*
 * Drives the exam-bill stage of an appointment. Starting an exam creates cooperation bills for the
 * handler scenes matched by the rule engine and notifies their handlers. Rejecting sends bills
 * back and terminates unhandled cooperation. Other methods match exam plans, recompute completion
 * ratios and look up plans. Data flows from the exam bill to its upstream nominate bill and exam
 * plan, through the rule engine for handler and plan matching, and into the cooperation domain
 * service that creates or updates cooperation bills. All collaborators are static fields shared
 * across instances.
 */
package kd.tdc.cadm.bussiness.application.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.application.external.CallRuleEngineService;
import kd.tdc.cadm.bussiness.domain.basedata.service.AppointBaseDataDomainService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.examine.service.ExamineBillDomainService;
import kd.tdc.cadm.bussiness.domain.examine.service.ExamineCoopDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**
 *  考察单ApplicationService层
 */
public class ExamineBillApplicationService {

    private static final Log LOG = LogFactory.getLog(ExamineBillApplicationService.class);

    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);

    private final static ExamineBillDomainService examineBillDomainService = ServiceFactory.getService(ExamineBillDomainService.class);

    private final static ExamineCoopDomainService examineCoopDomainService = ServiceFactory.getService(ExamineCoopDomainService.class);

    private final static CallRuleEngineService ruleEngineService = ServiceFactory.getService(CallRuleEngineService.class);
    private final static AppointBaseDataDomainService baseDataDomainService = ServiceFactory.getService(AppointBaseDataDomainService.class);

    private final static ActivityBillCommonDomainService billCommonDomainService = ServiceFactory.getService(ActivityBillCommonDomainService.class);

    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    public void rejectToPreviousBill(DynamicObject[] examineBills, String opinion) {
        // Workflow tasks are rejected first, then the bills, then the cooperation service
        // terminates unhandled cooperation bills under these exam ids with TERMINATED and template
        // cadm_stopexam. A failure in an earlier step stops the later ones.
        List<Long> insIds = Arrays.stream(examineBills).map(item -> item.getLong("instanceid")).collect(Collectors.toList());
        ACTV_SERVICE.batchRejectTask(insIds, opinion);
        examineBillDomainService.rejectBill(examineBills);
        List<Long> examineIds = Arrays.stream(examineBills).map(item -> item.getLong("id")).collect(Collectors.toList());
        terminationUnHandledExamCoop(examineIds, ExamCoopStatusEnum.TERMINATED, "cadm_stopexam");
    }

    public boolean isExistsByExamId(Long examId) {
        return examineCoopDomainService.isExistsByExamId(examId);
    }

    public DynamicObject[] queryExamineBillById(String selectProperties, List<Object> pkIds) {
        return examineBillDomainService.queryExamineBillById(selectProperties, pkIds);
    }

    public DynamicObject queryOne(String selectProperties, Object pkId) {
        return examineBillDomainService.queryOne(selectProperties, pkId);
    }

    public List<Long> queryExamPlanIds(Long id) {
        // Resolves plans in a chain. The exam bill gives the activity and nominate bill ids. The
        // nominate bill gives its actvplanhis scheme. The scheme plus the activity give the scene
        // and policy that the rule engine matches against the nominate bill.
        DynamicObject bill = examineBillDomainService.queryOriginalOneById("matchactv,nominatebill", id);
        long activityId = bill.getLong("matchactv");
        long nominateBillId = bill.getLong("nominatebill");
        DynamicObject nominateBill = nominateApplicationService.loadSingle(nominateBillId);
        long activitySchemeId = nominateBill.getLong("actvplanhis");
        Map<String, String> domainParams = ACTV_SERVICE.getActivitySchemeDomainParams(activitySchemeId, activityId);
        // A missing scene or policy key yields null, which is passed to the rule engine as is.
        String scene = domainParams.get("scene");
        String policy = domainParams.get("policy");
        return ruleEngineService.matchPlan(scene, policy, nominateBill);
    }

    public DynamicObject[] queryExamineCoopById(String selectProperties, Long examineId) {
        return examineCoopDomainService.queryByExamineId(selectProperties, examineId);
    }

    /**
     * Starts an exam in four steps: reload the plan's entry rows, match handlers per scene through
     * the rule engine, create the cooperation bills, and notify each bill's handlers. A
     * cooperation bill whose handler list is empty gets no message.
     */
    public void startExam(DynamicObject examineBill) {
        // 上游提名单
        DynamicObject nominateBill = examineBill.getDynamicObject("nominatebill");
        // 考察方案
        DynamicObject examPlan = examineBill.getDynamicObject("examplan");

        // The exam plan on the bill is replaced by a fresh load of these entry fields, including
        // handlerpolicy, handlerscene and examsla, which handler matching and cooperation setup
        // read.
        String selectProperties = "examplanentry.itemgroup,examplanentry.planexamitem,examplanentry.planexamway,examplanentry.handlerpolicy," +
            "examplanentry.handlerscene,examplanentry.examsla";
        examPlan = examineBillDomainService.queryExamPlanByExamPlanId(selectProperties, examPlan.getLong("id"));
        // 处理人匹配
        Map<String, List<Long>> sceneHandlerMap = getExamCoopHandlerMap(examPlan, nominateBill);
        // 初始化考察配合单据
        List<DynamicObject> examCoops = examineCoopDomainService.initData(examineBill, examPlan, sceneHandlerMap);
        // 发送提醒
        for (DynamicObject examCoop : examCoops) {
            List<Long> userIds = billCommonDomainService.getActivityHandlerIds(examCoop, null);
            if (!CollectionUtils.isEmpty(userIds)) {
                // Each message links to cadm_examinecooperate through formPkId and uses template
                // cadm_startexam. It carries the cooperation bill id and its nominate bill id.
                Long billId = examCoop.getLong("id");
                Long nominateId = examCoop.getLong("nominatebill.id");
                String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_examinecooperate").setParameter("formPkId",
                    String.valueOf(billId)).builder();
                BosMessageService.sendTemplateMessage(contentUrl, userIds, nominateId,
                        "cadm_examinecooperate", "cadm_startexam", billId);
            }
        }
    }

    /**
     * 匹配考察配合处理人
     * @param examPlan     考察方案
     * @param nominateBill 上游提名单
     * @return Map<String, List<Long>>  key-考察场景id   value-处理人id集合
     */
    public Map<String, List<Long>> getExamCoopHandlerMap(DynamicObject examPlan, DynamicObject nominateBill){
        // The rule engine returns one value per scene key: a collection when the rule yields
        // several handlers, a single object when it yields one. Any other value, including null,
        // adds nothing, so that scene is absent from the result.
        Map<String, Object> resultMap = ruleEngineService.matchExpedCoopHandler(examPlan, nominateBill);
        Map<String, List<Long>> sceneHandlerMap = new HashMap<>(resultMap.size());
        for (Entry<String, Object> entrySet : resultMap.entrySet()) {
            Object handlerDys = entrySet.getValue();
            // 场景对应处理人规则存在多个处理人，返回到动态对象集合
            if (handlerDys instanceof DynamicObjectCollection) {
                // Collection case: takes each handler's id, so handlers 5 and 7 give [5, 7].
                List<Long> handlers = ((DynamicObjectCollection)handlerDys).stream().map(value ->
                        value.getLong("id")).collect(Collectors.toList());
                buildHandlers(sceneHandlerMap, entrySet, handlers);
            }
            // 场景对应处理人规则只存在一个处理人，返回单个动态对象
            if (handlerDys instanceof DynamicObject) {
                // Single-object case: wraps its id in a mutable list so buildHandlers can store it
                // and later append to it.
                List<Long> handlers = Lists.newArrayList(((DynamicObject)handlerDys).getLong("id"));
                buildHandlers(sceneHandlerMap, entrySet, handlers);
            }
        }
        return sceneHandlerMap;
    }

    /**
     * Stores a non-empty handler list under the scene key, or appends to the list already there;
     * empty lists are dropped. The first list is stored itself, not copied, so later appends
     * change that same list.
     */
    private void buildHandlers(Map<String, List<Long>> sceneHandlerMap, Entry<String, Object> entrySet, List<Long> handlers){
        if (!CollectionUtils.isEmpty(handlers)) {
            String key = entrySet.getKey();
            List<Long> ids = sceneHandlerMap.get(key);
            if (CollectionUtils.isEmpty(ids)) {
                sceneHandlerMap.put(key, handlers);
            } else {
                ids.addAll(handlers);
            }
        }
    }

    public DynamicObject queryExamPlanByExamPlanId(Long examPlanId) {
        // Unlike startExam, this load omits planexamway and examsla.
        String selectProperties = "examplanentry.itemgroup," +
                "examplanentry.planexamitem," +
                "examplanentry.handlerpolicy," +
                "examplanentry.handlerscene";
        return examineBillDomainService.queryExamPlanByExamPlanId(selectProperties, examPlanId);
    }

    /**
     * 修改考察单的考察配合完成率
     * @param examineId   考察单id
     */
    public void updateExamCoopRatio(Long examineId) {
        // Reloads the cooperation bills with only their handler field, and the domain service
        // recomputes the exam's completion ratio from them.
        DynamicObject[] examCoops = examineCoopDomainService.queryByExamineId("handler", examineId);
        examineBillDomainService.updateExamCoopRatio(examineId, examCoops);
    }

    public void terminationUnHandledExamCoop(List<Long> examineIds, ExamCoopStatusEnum examCoopStatusEnum, String msgTempNumber) {
        // The caller chooses the status and message template; rejectToPreviousBill passes
        // TERMINATED with cadm_stopexam.
        examineCoopDomainService.terminationUnHandledExamCoop(examineIds, examCoopStatusEnum, msgTempNumber);
    }

    public DynamicObject[] getExamItem() {
        return baseDataDomainService.getExamItemData();
    }

    /**
     * 查询考察单信息
     *
     * @param appointId 提名单ID
     * @return 考察单信息
     */
    public DynamicObject getExamInfo(long appointId) {
        // Looks up exam bills by nominate bill id and returns the first, or null when none exists.
        // The result carries only the id and the exam plan's id and name.
        DynamicObject[] dynamicObjects = examineBillDomainService.queryOriginalOneByNominateId("id,examplan.id,examplan.name", appointId);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            return dynamicObjects[0];
        }

        return null;
    }

    public  long getExamPlanResultByExamPlanId(Long examPlanId){
        String selectProperties = "examresultplan.id";
        // Returns 0 when HRObjectUtils reports the plan empty, otherwise its examresultplan id, so
        // 0 means no plan was found.
        DynamicObject dynamicObject = examineBillDomainService.queryExamPlanByExamPlanId(selectProperties, examPlanId);
        if (HRObjectUtils.isEmpty(dynamicObject)){
            return 0;
        }
        return  dynamicObject.getLong("examresultplan.id");
    }

    public void updateData(DynamicObject[] examineBills) {
        examineBillDomainService.updateData(examineBills);
    }
}
