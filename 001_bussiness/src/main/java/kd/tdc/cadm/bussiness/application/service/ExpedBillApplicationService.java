/*
 * Runs the exam bill (cadm_expedbill) lifecycle and keeps it in step with its tenure bill and its
 * cooperation bills. startExam loads the plan and asks the rule engine for handlers per scene. It
 * then abandons earlier cooperation bills, generates new ones, passes the in-examination status to
 * the tenure service and messages the handlers. updateExamCoopRatio turns completed cooperation
 * bills into a percentage stored on both the exam bill and the tenure.
 * completeOrTerminateExpedBill writes the final status, terminates pending cooperation bills in
 * one transaction, and then notifies their handlers.
 */
package kd.tdc.cadm.bussiness.application.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.application.external.CallRuleEngineService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

public class ExpedBillApplicationService {

    private static final Log LOG = LogFactory.getLog(ExpedBillApplicationService.class);

    /**
     * Every exam bill read and write in this class goes through EXPLORE; EXPLORE_PLAN reads exam
     * plans (cadm_examplan).
     */
    private static final HRBaseServiceHelper EXPLORE = new HRBaseServiceHelper("cadm_expedbill");
    private static final HRBaseServiceHelper EXPLORE_PLAN = new HRBaseServiceHelper("cadm_examplan");
    /**
     * Collaborating services are fetched once when the class loads and are shared by all
     * instances.
     */
    private static final CallRuleEngineService ruleEngineService = ServiceFactory.getService(CallRuleEngineService.class);
    private static final ExpedCoopBillApplicationService expedCoopService = ServiceFactory.getService(ExpedCoopBillApplicationService.class);
    private static final TenureApplicationService tenureService = ServiceFactory.getService(TenureApplicationService.class);

    public void saveOne(DynamicObject dynamicObject) {
        EXPLORE.saveOne(dynamicObject);
    }

    public DynamicObject queryExpedOneById(String selectFields, Object expedId) {
        return EXPLORE.queryOne(selectFields, expedId);
    }

    public DynamicObject[] queryExpedByTenure(long tenureId) {
        // Loads only the ids of the tenure's exam bills, newest first by creation time.
        return EXPLORE.query("id", new QFilter[]{new QFilter("tenure", "=", tenureId)}, "createtime desc");
    }

    public DynamicObject queryNewestExpedOneByTenureId(String selectFields, Object tenureId) {
        QFilter tenureIdFilter = new QFilter("tenure", "=", tenureId);
        // Ordering by createtime desc makes queryOne return the tenure's most recent exam bill;
        // completeOrTerminateExpedBill relies on this to decide whether the tenure must be updated
        // too.
        return EXPLORE.queryOne(selectFields, new QFilter[]{tenureIdFilter}, "createtime desc");
    }

    public boolean isExistExploreData(String field, Object value) {
        return EXPLORE.isExists(new QFilter(field, "=", value));
    }

    public DynamicObject queryExpedOriOneById(String selectFields, Object expedId) {
        return EXPLORE.queryOriginalOne(selectFields, expedId);
    }

    public void update(DynamicObject expedDy) {
        EXPLORE.updateDataOne(expedDy);
    }

    public DynamicObject queryExamPlanByExamPlanId(Long examPlanId) {
        // Loads only the plan-entry fields the rule engine match needs; startExam reloads the plan
        // with planexamway and examsla as well.
        String selectProperties = "examplanentry.itemgroup,examplanentry.planexamitem,examplanentry.handlerpolicy,examplanentry.handlerscene";
        return EXPLORE_PLAN.queryOne(selectProperties, examPlanId);
    }

    /**
     * Turns the rule engine result into scene key -> handler id list. A value may be a
     * DynamicObjectCollection (each element's "id") or a single DynamicObject (one id); other
     * value types are ignored. Example: {"s1": collection with ids 11 and 12} gives {"s1": [11,
     * 12]}.
     */
    public Map<String, List<Long>> getExamCoopHandlerMap(DynamicObject examPlan, DynamicObject tenureDy) {
        Map<String, Object> resultMap = ruleEngineService.matchExpedCoopHandler(examPlan, tenureDy);
        Map<String, List<Long>> sceneHandlerMap = new HashMap<>(resultMap.size());
        for (Map.Entry<String, Object> entrySet : resultMap.entrySet()) {
            Object handlerDys = entrySet.getValue();
            if (handlerDys instanceof DynamicObjectCollection) {
                List<Long> handlers = ((DynamicObjectCollection) handlerDys).stream().map(value -> value.getLong("id")).collect(Collectors.toList());
                buildHandlers(sceneHandlerMap, entrySet, handlers);
            }
            if (handlerDys instanceof DynamicObject) {
                List<Long> handlers = Lists.newArrayList(((DynamicObject) handlerDys).getLong("id"));
                buildHandlers(sceneHandlerMap, entrySet, handlers);
            }
        }
        return sceneHandlerMap;
    }

    /**
     * An empty handler list returns early, so a scene never appears in the map with no handlers;
     * an existing list for the key is extended in place.
     */
    private void buildHandlers(Map<String, List<Long>> sceneHandlerMap, Map.Entry<String, Object> entrySet, List<Long> handlers) {
        if (CollectionUtils.isEmpty(handlers)) {
            return;
        }
        String key = entrySet.getKey();
        List<Long> ids = sceneHandlerMap.get(key);
        if (CollectionUtils.isEmpty(ids)) {
            sceneHandlerMap.put(key, handlers);
        } else {
            ids.addAll(handlers);
        }
    }

    /**
     * The steps run in a fixed order: load the tenure and plan, match handlers, abandon the old
     * cooperation bills, create the new ones, set the statuses, then send messages.
     */
    public void startExam(DynamicObject expedBill) {

        DynamicObject tenureBill = tenureService.loadSingle(expedBill.get("tenure.id"));
        // 查询考察方案
        DynamicObject expedPlan = expedBill.getDynamicObject("expedplan");
        String selectProperties ="examplanentry.itemgroup,examplanentry.planexamitem,examplanentry.planexamway,examplanentry.handlerpolicy,examplanentry.handlerscene,examplanentry.examsla";
        // The plan reference on the exam bill is replaced by a fresh load by id, with the wider
        // field set that initData needs.
        expedPlan = EXPLORE_PLAN.queryOne(selectProperties, expedPlan.getLong("id"));
        // The exam bill's creator is copied onto the loaded tenure object before matching, so the
        // rule engine sees that creator.
        tenureBill.set("creator", expedBill.get("creator"));

        // 匹配考察协作单执行人
        Map<String, List<Long>> sceneHandlerMap = this.getExamCoopHandlerMap(expedPlan, tenureBill);

        // Runs before initData, so every earlier non-abandoned cooperation bill of this exam bill
        // is abandoned before the new set is generated.
        expedCoopService.terminateCoopBill(expedBill.getLong("id"));

        //生成考察协作单
        List<DynamicObject> expedCoops = expedCoopService.initData(expedBill, expedPlan, sceneHandlerMap);
        //修改任职信息单和考察单状态
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("expedstatus", ExpedStatusEnum.IN_EXAMINE.getNumber());
        // A new examination clears the progress ratio and the result to a single blank.
        paramMap.put("expedcoopratio", " ");
        paramMap.put("expedresult", " ");
        tenureService.updateExpedBillInfo(tenureBill.getLong("id"), expedBill.getLong("id"), paramMap);

        //发送考察协作单消息
        for (DynamicObject expedCoop : expedCoops) {
            // Handler user ids come from the multi-basedata entries of "coophandler", read through
            // fbasedataid_id.
            List<Long> userIds = expedCoop.getDynamicObjectCollection("coophandler").stream().map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toList());
            // A cooperation bill with no handlers is only logged by bill number, and the loop
            // moves on to the next bill.
            if (CollectionUtils.isEmpty(userIds)) {
                String billNo = expedCoop.getString("billno");
                LOG.info(MessageFormat.format("ExamineBillApplicationService.startExam: {0}, send msg fail，handlerIdTxt is empty", billNo));
                continue;
            }
            Long expedCoopId = expedCoop.getLong("id");
            // The message links to the cooperation bill form, opened on this bill by its formPkId.
            String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_expedcooperate").setParameter("formPkId", String.valueOf(expedCoopId)).builder();
            BosMessageService.sendTemplateMessage(contentUrl, userIds, expedCoopId, "cadm_expedcooperate", "cadm_startexplore", expedCoopId);
        }
    }

    /**
     * Progress = completed / non-abandoned × 100, rounded half-up to one decimal, then ".0" is
     * stripped. Example: 3 of 4 gives 75.0 -> "75%", and 1 of 3 gives "33.3%". With no
     * non-abandoned cooperation bills, the division by zero throws ArithmeticException.
     */
    public void updateExamCoopRatio(Long expedId) {
        DynamicObject[] expedCoops = expedCoopService.queryNotAbandonedDataByExpedId("coopstatus", expedId);
        long handlerNum = Stream.of(expedCoops).filter(expedCoop -> ExpedCoopStatusEnum.COMPLETED.getNumber().equals(expedCoop.getString("coopstatus"))).count() * 100;//协作完成数
        BigDecimal ratio = new BigDecimal(handlerNum).divide(new BigDecimal(expedCoops.length), 1, BigDecimal.ROUND_HALF_UP);//考察进度
        String ratioStr = ratio.toString() + "%";//考察进度
        DynamicObject expedBill = this.queryExpedOneById("expedcoopratio,tenure.id", expedId);
        String expedCoopRatio = ratioStr.replace(".0", "");//考察进度
        expedBill.set("expedcoopratio", expedCoopRatio);//考察进度
        this.update(expedBill);
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("expedcoopratio", expedCoopRatio);
        // The same ratio string is stored on the exam bill and passed to the tenure service with
        // the tenure id.
        tenureService.updateExpedBillInfo(expedBill.get("tenure.id"), expedId, paramMap); //整个单和任职信息
    }

    /**
     * An expedId of 0 targets the tenure's newest exam bill. The tenure itself is updated only
     * when the target is that newest bill; for an older bill, only the bill and its cooperation
     * bills change.
     */
    public void completeOrTerminateExpedBill(ExpedStatusEnum expedStatusEnum, Object terminationReason, Object tenureBillId, Long expedId) {
        DynamicObject tenureDy = tenureService.queryTenureOneById("id,expedstatus,expedresult,modifier,modifytime", tenureBillId);
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();

        String selectFields = "id,expedstatus,expedcoopratio,expedresult,modifier,modifytime,handler,handlertime,terminator,terminatedate,terminatereason";
        DynamicObject newestExpedDy = queryNewestExpedOneByTenureId(selectFields, tenureDy.getLong("id"));
        boolean isUpdateTenure = expedId == 0 || newestExpedDy.getLong("id") == expedId;
        DynamicObject expedDy = isUpdateTenure ? newestExpedDy : this.queryExpedOneById(selectFields, expedId);
        // Completion records the handler and time and copies the exam result to the tenure.
        // Termination records the terminator, date and reason. Any other status only gets the
        // common fields below.
        if (expedStatusEnum == ExpedStatusEnum.COMPLETE) {
            expedDy.set("handler", currUserId);
            expedDy.set("handlertime", currDate);
            tenureDy.set("expedresult", expedDy.getString("expedresult"));
        } else if (expedStatusEnum == ExpedStatusEnum.TERMINATED) {
            expedDy.set("terminator", currUserId);
            expedDy.set("terminatedate", currDate);
            expedDy.set("terminatereason", terminationReason);
        }
        tenureDy.set("expedstatus", expedStatusEnum.getNumber());
        tenureDy.set("modifier", currUserId);
        tenureDy.set("modifytime", currDate);
        expedDy.set("expedstatus", expedStatusEnum.getNumber());
        expedDy.set("modifier", currUserId);
        expedDy.set("modifytime", currDate);
        String coopRatio = expedDy.getString("expedcoopratio");
        // A "-" placeholder ratio is blanked when the bill is closed.
        if (HRStringUtils.isNotEmpty(coopRatio) && coopRatio.equals("-")) {
            expedDy.set("expedcoopratio", " ");
        }
        // Only cooperation bills still TO_BE_HANDLED are terminated and collected; completed ones
        // keep their status and get no message.
        DynamicObject[] expedCoopData = expedCoopService.queryNotAbandonedDataByExpedId("id,coopstatus,coophandler,modifier,modifytime", expedDy.getLong("id"));
        DynamicObjectCollection expedCoopColl = new DynamicObjectCollection();
        Arrays.stream(expedCoopData).forEach(expedCoopDy -> {
            if (ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(expedCoopDy.getString("coopstatus"))) {
                expedCoopDy.set("coopstatus", ExpedCoopStatusEnum.TERMINATED.getNumber());
                expedCoopDy.set("modifier", currUserId);
                expedCoopDy.set("modifytime", currDate);
                expedCoopColl.add(expedCoopDy);
            }
        });
        // Tenure, exam bill and coop bills are saved in one transaction. An exception is logged,
        // rolled back and rethrown, so the messages below are sent only after a successful save.
        TXHandle txhandle = TX.required();
        try {
            if (isUpdateTenure) {
                tenureService.update(tenureDy);
            }
            this.update(expedDy);
            // The cooperation update is skipped when no bill was pending.
            if (!CollectionUtils.isEmpty(expedCoopColl)) {
                expedCoopService.update(expedCoopColl.toArray(new DynamicObject[0]));
            }
        } catch (Exception exc) {
            LOG.error(exc);
            txhandle.markRollback();
            throw exc;
        } finally {
            txhandle.close();
        }
        expedCoopColl.forEach(expedCoopDy -> {
            long expedCoopId = expedCoopDy.getLong("id");
            List<Long> handlerIds = expedCoopDy.getDynamicObjectCollection("coophandler").stream().map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toList());
            String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_expedcooperate").setParameter("formPkId", String.valueOf(expedCoopId)).builder();
            // COMPLETE uses the finish template; every other status passed in uses the stop
            // template.
            String messageTemplateNumber = expedStatusEnum == ExpedStatusEnum.COMPLETE ? "cadm_finishexplore" : "cadm_stopexplore";
            BosMessageService.sendTemplateMessage(contentUrl, handlerIds, expedCoopId, "cadm_expedcooperate", messageTemplateNumber, expedCoopId);
        });
    }

    /**
     * Returns the tenure's exam bills through queryOriginalArray, newest first.
     */
    public DynamicObject[] queryOriByTenureIdOrderByTime(String selectFields, Object pkValue) {
        return EXPLORE.queryOriginalArray(selectFields, new QFilter[]{new QFilter("tenure", "=", pkValue)}, "createtime desc");
    }
}
