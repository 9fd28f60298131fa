/*
 * Drives an appointment-and-removal (nominate) bill through its activity scheme: withdrawing
 * submitted bills, starting every scheme activity after submission, triggering the next activity
 * bill, completing the appointment and terminating bills. Scheme entries are read from the
 * "actschemeentry" rows, and the first "actinfo" row of each entry names a form number that
 * ServiceFactory resolves to an IActivityBillCommonService, so per-form behaviour is delegated
 * through that interface. Workflow task ids are gathered from the activity bills' "instanceid"
 * values and terminated in one batch, then handlers or the submitter get template messages, most
 * with a link to the bill. The remaining query and update methods pass their arguments straight to
 * the domain services held in static fields.
 */
package kd.tdc.cadm.bussiness.application.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.application.external.AppointRecordService;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.application.external.CallRuleEngineService;
import kd.tdc.cadm.bussiness.domain.appointaudit.service.AppointAuditDomainService;
import kd.tdc.cadm.bussiness.domain.brew.service.BrewBillDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.IActivityBillCommonService;
import kd.tdc.cadm.bussiness.domain.nominate.service.NominateBillDomainService;
import kd.tdc.cadm.bussiness.util.UrlBuilder;
import kd.tdc.cadm.common.constants.AppointCommonConstants;

public class NominateApplicationService {

    private static final Log logger = LogFactory.getLog(NominateApplicationService.class);
    /**
     * Static, so every instance of this service shares the one pool; only
     * initActivityBillsByActivityService submits work to it.
     */
    private static final ThreadPool nominateSubmitInitThreadPool = ThreadPools.newCachedThreadPool("nominateSubmitInit", 2, 10);

    private static final CallRuleEngineService ruleEngineService = ServiceFactory.getService(CallRuleEngineService.class);
    private static final NominateBillDomainService nominateDomainService = ServiceFactory.getService(NominateBillDomainService.class);
    private static final AppointRecordService appointRecordService = ServiceFactory.getService(AppointRecordService.class);
    private static final BrewBillDomainService brewBillDomainService = ServiceFactory.getService(BrewBillDomainService.class);
    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);
    private static final AppointAuditDomainService auditDomainService = ServiceFactory.getService(AppointAuditDomainService.class);
    /**
     * Audit scheme used when the rule engine matches no plan for an appointment audit activity.
     */
    private static final long DEFAULT_AUDIT_SCHEME_ID = 1447677052990784512L;

    /**
     * 操作：批量撤回任免申请单
     *
     * @param appointBills
     * @return
     */
    public Map<String, Object> batchUnSubmitAppointBill(DynamicObject[] appointBills) {
        // Only the size of this list reaches the result map; the ids themselves are not returned.
        List<Long> successBillIs = new ArrayList<>(appointBills.length);
        List<Tuple<String, String>> failList = new ArrayList<>(appointBills.length);

        // Each bill goes through the same sequence: resolve its scheme, withdraw its workflow,
        // roll back each activity, then terminate the collected tasks. Skipped bills are counted
        // in neither successSize nor failList, so the counts need not add up: with 3 bills, where
        // one has no scheme and one refuses withdrawal, the result is allSize 3, successSize 1 and
        // one failList entry.
        for (DynamicObject appointBill : appointBills) {
            Long billId = appointBill.getLong("id");

            DynamicObject actvScheme = null;
            try {
                actvScheme = ACTV_SERVICE.getActivitySchemeFromWorkflow(appointBill);
            } catch (Exception exception) {
                String message = MessageFormat.format("getActivitySchemeByID error:{0}", billId);
                logger.error(message, exception);
            }
            // A failed or empty scheme lookup skips the bill silently from the caller's view; only
            // the log records it.
            if (actvScheme == null) {
                logger.error("getActivitySchemeByID, activityPlan is null, {}", billId);
                continue;
            }
            // The workflow is withdrawn before any activity bill is touched, so a refused
            // withdrawal leaves the activity bills as they were and reports the bill number with a
            // localized reason.
            try {
                WorkflowServiceHelper.withdraw(appointBill);
            } catch (Exception e) {
                logger.error("withdraw fail, {}", billId);
                failList.add(Tuple.create(appointBill.getString("billno"),
                        ResManager.loadKDString("撤回失败，原因：后续任务已处理，不允许撤回。", "NominateApplicationService_0", "tdc-cadm-business")));
                continue;
            }
            // Filled by handleActivityAfterUnSubmitNominate for every scheme entry, then
            // terminated in a single call with no reason text.
            List<Long> taskIds = new ArrayList<>();
            DynamicObjectCollection entityCol = actvScheme.getDynamicObjectCollection("actschemeentry");
            for (DynamicObject dy : entityCol) {
                handleActivityAfterUnSubmitNominate(billId, taskIds, dy);
            }
            ACTV_SERVICE.batchTerminateTask(taskIds, null);
            // Recorded only after task termination returns. An exception from the activity
            // rollback or termination is not caught here, so it ends the whole batch and no result
            // map is returned.
            successBillIs.add(billId);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("allSize", appointBills.length);
        result.put("successSize", successBillIs.size());
        result.put("failList", failList);
        return result;
    }

    /**
     * Asks the entry's own form service to update its activity bill after the withdrawal. The
     * returned tuple carries that bill and whether its handlers should be told; a null bill or an
     * instanceid of 0 adds no task and sends no message.
     */
    private void handleActivityAfterUnSubmitNominate(Long nominateId, List<Long> taskIds, DynamicObject dy) {
        Long activityId = dy.getLong("activity.id");
        // Only the first "actinfo" row is read; an empty collection makes get(0) throw.
        DynamicObject row = dy.getDynamicObjectCollection("actinfo").get(0);
        String actvFromId = row.getDynamicObject("actbizobj").getString("number");
        IActivityBillCommonService activityService = (IActivityBillCommonService) ServiceFactory.getService(actvFromId);
        Tuple<DynamicObject, Boolean> result = activityService.updateAfterUnSubmitNominate(nominateId, activityId);
        DynamicObject dynObj = result.item1;
        if (dynObj == null || dynObj.getLong("instanceid") == 0) {
            return;
        }
        long instanceId = dynObj.getLong("instanceid");
        // The task id is collected before the message check, so the task is terminated even when
        // no message is sent.
        taskIds.add(instanceId);
        Boolean needSendMsg = result.item2;
        if (!needSendMsg) {
            return;
        }
        // The handlers of the activity bill are the message recipients; with none, the bill number
        // is logged and nothing is sent.
        List<Long> userIds = billCommonDomainService.getActivityHandlerIds(dynObj, null);
        if (userIds.isEmpty()) {
            String billNo = dynObj.getString("billno");
            logger.info(MessageFormat.format("NominateApplicationService.unSubmitNominateBill: {0}, send msg fail，handlerIdTxt is empty", billNo));
            return;
        }
        Long billId = dynObj.getLong("id");
        String formId = dynObj.getDataEntityType().getName();
        // Sent with an empty content URL and template code "cadm_cx", unlike triggerActivity,
        // which builds a link to the bill.
        BosMessageService.sendTemplateMessage("", userIds, nominateId, formId, "cadm_cx", billId);
    }

    /**
     * 撤回前校验
     *
     * @param nominateId / 任免申请单Id
     * @return Tuple<Boolean, Tuple<String, String>>
     */
    public Tuple<Boolean, Tuple<String, String>> judgeEnableUnSubmit(Long nominateId) {
        return nominateDomainService.judgeEnableUnSubmit(nominateId);
    }

    /**
     * 启动线程，调用活动表单，初始化活动
     *
     * @param nominateBills
     */
    public void initActivityBillsByActivityService(DynamicObject[] nominateBills) {
        // The array and its objects are read on a pool thread after this method returns. An
        // exception from initPlanActivity or the audit step is logged and ends that bill's
        // initialisation; later bills are still initialised.
        nominateSubmitInitThreadPool.execute(() -> {
            // Bills are processed one after another on the same pool thread, in array order.
            for (DynamicObject nominateBill : nominateBills) {
                String billNo = nominateBill.getString("billno");
                long actvSchemeId = nominateBill.getLong("actvplanhis");
                // An "actvplanhis" of 0 means no scheme id was recorded. The scheme itself is
                // still loaded from the workflow below, and this id is used only to read the audit
                // scene and policy.
                if (actvSchemeId == 0) {
                    logger.error("actvSchemeId is null， billno: {}", billNo);
                    continue;
                }
                DynamicObject activityPlan = null;
                try {
                    activityPlan = ACTV_SERVICE.getActivitySchemeFromWorkflow(nominateBill);
                } catch (Exception exception) {
                    String message = MessageFormat.format("getActivitySchemeFromWorkflow error:{0}", billNo);
                    logger.error(message, exception);
                }
                if (activityPlan == null) {
                    logger.error("getActivitySchemeFromWorkflow error, activityPlan is null, billno:{0}", billNo);
                    continue;
                }
                DynamicObjectCollection entityCol = activityPlan.getDynamicObjectCollection("actschemeentry");
                // One try covers all entries of a bill, so a failure on one entry also skips the
                // entries after it for that bill.
                try {
                    for (DynamicObject dy : entityCol) {
                        long activityId = dy.getLong("activity.id");
                        DynamicObject row = dy.getDynamicObjectCollection("actinfo").get(0);
                        String number = row.getDynamicObject("actbizobj").getString("number");
                        // The bill returned here is the one an audit scheme is attached to below;
                        // a new empty list is passed for each entry.
                        DynamicObject bill = nominateDomainService.initPlanActivity(nominateBill, number, activityId, new ArrayList<>());
                        // 如果启动任职审核，匹配任职审核方案
                        if ("cadm_appointaudit".equals(number)) {
                            Map<String, String> scenePolicyMap = ACTV_SERVICE.getActivitySchemeDomainParams(actvSchemeId, activityId);
                            String scene = scenePolicyMap.get("scene");
                            String policy = scenePolicyMap.get("policy");
                            // The rule engine is matched against the bill freshly queried by id,
                            // not against the in-memory array element.
                            List<Long> planIds = ruleEngineService.matchPlan(scene, policy, nominateDomainService.queryNominateBillById(nominateBill.getLong("id")));
                            Long auditSchemeId;
                            // No matching plan falls back to the default scheme; when several
                            // plans match, only the first is used.
                            if (planIds == null || planIds.isEmpty()) {
                                auditSchemeId = DEFAULT_AUDIT_SCHEME_ID;
                            } else {
                                auditSchemeId = planIds.get(0);
                            }
                            auditDomainService.initByAuditScheme(bill, auditSchemeId);
                        }
                    }
                } catch (Exception exception) {
                    String message = MessageFormat.format("initPlanActivity error:{0}", billNo);
                    logger.error(message, exception);
                }
            }
        });
    }

    /**
     * 执行活动表单，生成单据
     *
     * @param nominateId    / 任免申请单id
     * @param activityId    / 活动ID
     * @param currentFormId / 当前活动表单id
     * @param instanceId    / 当前任务id
     * @param approverIds    / 审批人id
     * @return DynamicObject  / 活动/单据
     */
    public DynamicObject triggerActivity(Long nominateId, Long activityId, String currentFormId, Long instanceId, List<Long> approverIds) {
        // The service is chosen by the current activity form id, so the form id must be one that
        // ServiceFactory can resolve.
        IActivityBillCommonService activityBillService = (IActivityBillCommonService) ServiceFactory.getService(currentFormId);
        logger.info(MessageFormat.format("#triggerNextActivity trigger, currentFormId: {0}", currentFormId));
        DynamicObject bill = activityBillService.triggerBill(nominateId, activityId, instanceId, approverIds);

        // A null bill means no activity bill was produced; null is returned and no message is
        // sent.
        if (bill == null) {
            return null;
        }
        //发送消息
        List<Long> userIds = billCommonDomainService.getActivityHandlerIds(bill, null);
        // With no handlers the bill is still returned, only without a message.
        if (userIds.isEmpty()) {
            String billNo = bill.getString("billno");
            logger.info(MessageFormat.format("NominateApplicationService.triggerActivity: {0}, send msg fail，handlerIdTxt is empty", billNo));
            return bill;
        }
        Long billId = bill.getLong("id");
        String formId = bill.getDataEntityType().getName();
        // The link opens the generated bill's form, with its id passed as the "formPkId"
        // parameter.
        String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), formId).setParameter("formPkId", String.valueOf(billId)).builder();
        BosMessageService.sendTemplateMessage(contentUrl, userIds, nominateId, formId, "cadm_db", billId);
        logger.info("triggerActivity# sendTemplateMessage end");
        return bill;
    }

    /**
     * 根据ID查询任免申请单
     *
     * @param selectProperties 指定查询字段
     * @param pkId             任免申请单ID
     * @return 任免申请单
     */
    public DynamicObject getOriginalNominateBillById(String selectProperties, long pkId) {
        return nominateDomainService.queryNominateBillOriginalOne(selectProperties, pkId);
    }

    /**
     * 基于指定字段ID查询任免申请
     *
     * @param selectProperties
     * @param pkId
     * @return
     */
    public DynamicObject queryNominateBillById(String selectProperties, long pkId) {
        return nominateDomainService.queryNominateBillById(selectProperties, pkId);
    }

    public DynamicObject queryNominateBillById(long pkId) {
        return nominateDomainService.queryNominateBillById(pkId);
    }

    /**
     * 查询任免申请单 任免日期
     *
     * @param pkId
     * @return
     */
    public DynamicObject queryNominateBillAppointDateByPKId(long pkId) {
        // Loads only the "appointdate" field of the original bill.
        return nominateDomainService.queryNominateBillOriginalOne("appointdate", pkId);
    }

    /**
     * 任免申请单是否存在
     * @param pkId
     * @return
     */
    public boolean isExistBillById(long pkId) {
        return nominateDomainService.isExistBillById(pkId);
    }

    /**
     * 查询酝酿单
     *
     * @param personId
     * @param positionId
     * @param nomHandler
     * @return
     */

    public DynamicObject[] queryBrewBills(long personId, long positionId, long nomHandler) {
        // Brew bill header fields plus the entry rows' comment and person.
        String selectProperties = "billno,brewdate,brewfollowupper,entryentity.brewcomment,entryentity.person";
        return brewBillDomainService.queryByPersonAndPosition(selectProperties, personId, positionId, nomHandler);
    }


    /**
     * 处理被驳回的任免申请
     *
     * @param nominateIds
     */
    public void beRejected(List<Long> nominateIds) {
        nominateDomainService.beRejected(nominateIds);
    }

    /**
     * 完成任免
     * @param nominateId
     */
    public void completeAppoint(Long nominateId) {
        // The domain service completes the bill and returns it; the appointment record is then
        // maintained from that returned bill.
        DynamicObject nominateBill = nominateDomainService.completeAppoint(nominateId);
        appointRecordService.maintainAppointRecord(nominateBill);
        // 指定任免类型：直接失效并生效任期后结束
        long appointTypeId = nominateBill.getDynamicObject("appointtype").getLong("id");
        // A reappointment first invalidates the tenure on the dismissed position, then makes the
        // new tenure effective, and returns. That early return skips the position relation
        // configuration and the completion notices below.
        if (AppointCommonConstants.REAPPOINTMENT_ID == appointTypeId) {
            long employeeId = nominateBill.getDynamicObject("employee").getLong("id");
            long dPositionBoId = nominateBill.getDynamicObject("dposition").getLong("boid");
            tenureApplicationService.directInvalidTenure(employeeId, dPositionBoId, nominateBill);
            tenureApplicationService.directEffectiveTenure(nominateBill);
            return;
        }
        // 岗位关联方案配置处理
        DynamicObject employee = nominateBill.getDynamicObject("employee");
        Long employeeBoId = employee.getLong("id");
        DynamicObject aPosition = nominateBill.getDynamicObject("aposition");
        // The appointed position is optional; its relation configuration is keyed by "appointid"
        // set to the nominate id.
        if (aPosition != null) {
            Long aPositionBoId = aPosition.getLong("boid");
            Map<String,Object> paramMap = Maps.newHashMap();
            paramMap.put("appointid", nominateId);
            paramMap.put("employee", employeeBoId);
            paramMap.put("position", aPositionBoId);
            tdcsTenureService.updateRelationalConfig(paramMap);
        }
        DynamicObject dPosition = nominateBill.getDynamicObject("dposition");
        // The dismissed position is handled the same way, but keyed by "dismissbillid".
        if (dPosition != null) {
            Long dPositionBoId = dPosition.getLong("boid");
            Map<String,Object> paramMap = Maps.newHashMap();
            paramMap.put("dismissbillid", nominateId);
            paramMap.put("employee", employeeBoId);
            paramMap.put("position", dPositionBoId);
            tdcsTenureService.updateDismissRelationalConfig(paramMap);
        }

        // 任免完成通知
        DynamicObject[] activityDys = ACTV_SERVICE.getActivityByAppointBillId(nominateId);
        // Distinct, so a form id bound to more than one activity is queried and notified once.
        List<String> actFormIds = Arrays.stream(activityDys).map(activityObj -> activityObj.getString("bindbizkey")).distinct().collect(Collectors.toList());
        for (String actFormId : actFormIds) {
            IActivityBillCommonService activityService = (IActivityBillCommonService) ServiceFactory.getService(actFormId);
            DynamicObject actBill = activityService.queryActHandlerByNominateId(nominateId);
            // An activity form that has no bill for this nominate is skipped.
            if (Objects.isNull(actBill)) {
                continue;
            }
            Long actId = actBill.getLong("id");
            // Recipients are the ids in the bill's "handler" collection, read from each row's
            // "fbasedataid_id".
            List<Long> userIds = actBill.getDynamicObjectCollection("handler").stream().map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toList());
            // An empty handler list sends nothing for that form, and the loop moves on to the next
            // form.
            if (!CollectionUtils.isEmpty(userIds)) {
                String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), actFormId).setParameter("formPkId", String.valueOf(actId)).builder();
                BosMessageService.sendTemplateMessage(contentUrl, userIds, nominateId, actFormId, "cadm_rmwc", actId);
            }
        }
    }


    /**
     * class - TdcsTenureApplicationService (tdcs)
     */
    private final kd.tdc.tdcs.bussiness.application.TenureApplicationService tdcsTenureService = new kd.tdc.tdcs.bussiness.application.TenureApplicationService();

    /**
     * 基本信息 信息
     *
     * @param pkId
     * @return
     */
    public DynamicObject loadSingle(long pkId) {
        return nominateDomainService.queryNominateBillById(pkId);
    }

    /**
     * Declared after the methods but static, so it is resolved at class load, before any method
     * that uses it runs.
     */
    private static final ActivityBillCommonDomainService billCommonDomainService = ServiceFactory.getService(ActivityBillCommonDomainService.class);
    private static final TenureApplicationService tenureApplicationService = ServiceFactory.getService(TenureApplicationService.class);

    /**
     * 批量终止任免申请单
     * 1. 终止后续任务
     * 2. 终止主单工作流
     * 3. 发送消息通知拟稿人
     *
     * @param appointBills / 任免申请单
     */
    public void batchTerminateAppointBill(DynamicObject[] appointBills) {
        // 终止后续任务流程
        terminateActivityAndWorkflow(appointBills);
        // 终止任免申请单
        terminateMainBillWorkflow(appointBills);
        // 发送消息给拟稿人
        sendTerminateMessageToSubmitter(appointBills);
    }

    /**
     * 发送消息给拟稿人
     *
     * @param appointBills / 任免申请业务对象
     */
    private void sendTerminateMessageToSubmitter(DynamicObject[] appointBills) {
        // One message per bill, sent to its "nominateper" user with template "cadm_stop". The bill
        // id is passed both as the nominate id and as the bill id. Earlier errors from the main
        // workflow termination are only logged, so messages are still sent after them.
        for (DynamicObject appointBill : appointBills) {
            long submitterId = HRDyObjectPropUtil.getId(appointBill.getDynamicObject("nominateper"));
            long appointBillId = appointBill.getLong("id");
            String formId = appointBill.getDataEntityType().getName();
            String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), formId).setParameter("formPkId", String.valueOf(appointBillId)).builder();
            BosMessageService.sendTemplateMessage(contentUrl, Lists.newArrayList(submitterId), appointBillId, formId, "cadm_stop", appointBillId);
        }
    }

    /**
     * 停止主单工作流
     *
     * @param appointBills
     */
    private void terminateMainBillWorkflow(DynamicObject[] appointBills) {
        try {
            List<String> billNos = Arrays.stream(appointBills).map(dynObj -> dynObj.getString("billno")).collect(Collectors.toList());
            logger.info("termworkflow , bills: {}", billNos);
            // The form id is taken from the first bill and used for every bill in the call. An
            // empty array throws here, and the catch below logs it.
            String formId = appointBills[0].getDataEntityType().getName();
            // A single "termworkflow" operation covers all the bills at once.
            OperationServiceHelper.executeOperate("termworkflow", formId, appointBills, null);
        } catch (Exception e) {
            logger.error("termworkflow error, {}", e.getMessage());
        }
    }

    /**
     * 批量终止后续任务
     *
     * @param appointBills
     */
    private void terminateActivityAndWorkflow(DynamicObject[] appointBills) {
        // Bill ids come from each primary key value parsed as a Long.
        List<Long> appointBillIds = Arrays.stream(appointBills)
                .map(dataEntity -> Long.valueOf(dataEntity.getPkValue().toString()))
                .collect(Collectors.toList());
        // 终止后续任务
        List<DynamicObject> terminateTaskActivityBills = new ArrayList<>();
        // A set, so each activity form service is called once, with the ids of every bill, even
        // when several bills share that form.
        Set<String> allTerminateActvFormIds = new HashSet<>();
        for (Long appointBillId : appointBillIds) {
            DynamicObject[] activityObjs = ACTV_SERVICE.getActivityByAppointBillId(appointBillId);
            List<String> actvFormIds = Arrays.stream(activityObjs).map(activityObj -> activityObj.getString("bindbizkey")).collect(Collectors.toList());
            allTerminateActvFormIds.addAll(actvFormIds);
        }
        for (String actvFormId : allTerminateActvFormIds) {
            IActivityBillCommonService activityService = (IActivityBillCommonService) ServiceFactory.getService(actvFormId);
            // Returns the activity bills whose termination succeeded; exceptions from this call
            // are not caught and stop the whole batch.
            List<DynamicObject> terminateSuccessActivityBills = activityService.fireTerminateActivity(appointBillIds);
            terminateTaskActivityBills.addAll(terminateSuccessActivityBills);
        }

        // 终止后续任务流程
        try {
            List<Long> instanceTaskIds = terminateTaskActivityBills.stream().map(terminateTaskActivityBill -> terminateTaskActivityBill.getLong("instanceid")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(instanceTaskIds)) {
                // The first bill's "terminationidea" becomes the reason for every task in the
                // batch.
                String terminateReason = appointBills[0].getString("terminationidea");
                ACTV_SERVICE.batchTerminateTask(instanceTaskIds, terminateReason);
            }
        } catch (Exception e) {
            List<Object> billIds = terminateTaskActivityBills.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            logger.error("batchTerminateTask error, bill : {0}, msg : {1}", billIds, e.getMessage());
        }
    }

    /**
     * 根据员工信息查询任免申请单
     * @param selectProperties  / 选择字段
     * @param employeeId        / 员工基础信息id
     * @return DynamicObject[]
     */
    public DynamicObject[] queryNominateByEmployee(String selectProperties, Long employeeId) {
        return nominateDomainService.queryNominateByEmployee(selectProperties, employeeId);
    }

    /**
     * 根据基础ID，批量查询任免申请单
     *
     * @param selectProperties
     * @param pkIds
     * @return
     */
    public DynamicObject[] queryNominateBillsByIds(String selectProperties, List<Long> pkIds) {
        return nominateDomainService.queryNominateBillsByIds(selectProperties, pkIds);
    }


    /**
     * 填充多源关联字段vid
     * @param nominate 任免申请单
     * @param fieldKeys / 多源关联字段key
     */
    public void setFieldValueToSourceVid(DynamicObject nominate, String... fieldKeys) {
        // With no field keys given, an empty array is passed on.
        nominateDomainService.setFieldValueToSourceVid(nominate, fieldKeys);
    }

    /**
     * 更新数据
     * @param dataEntities
     */
    public void updateData(DynamicObject[] dataEntities) {
        nominateDomainService.updateData(dataEntities);
    }
}
