/*
 * Manages examination bills tied to a nomination bill and a matched activity, reading and writing
 * them through one repository on "cadm_examinebill". A bill is created or reset to "0" when the
 * nomination is submitted. It moves to "10" or "20" when the step is triggered. It is marked "-1",
 * reset or set to "40" on withdrawal, rejection or termination. Lookups by nomination, except
 * during termination, skip bills in "-1", so a deleted bill is never reused. Handler assignment
 * goes through the shared bill service, and coop checks and coop termination go through the coop
 * domain service.
 */
package kd.tdc.cadm.bussiness.domain.examine.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.domain.examine.entityservice.ExamPlanEntityService;
import kd.tdc.cadm.bussiness.domain.examine.entityservice.ExamResultPlanEntityService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.IActivityBillCommonService;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**
 * 考察
 */
public class ExamineBillDomainService implements IActivityBillCommonService {
    /**
     * log
     */
    private static final Log LOG = LogFactory.getLog(ExamineBillDomainService.class);

    /**
     * 任命考察 Repository
     */
    private static final HRBaseServiceHelper examineBillRepository = new HRBaseServiceHelper(Constants.BILL_ID);

    /**
     * 服务-单据公共
     */
    private static final ActivityBillCommonDomainService billCommonDomainService = ServiceFactory.getService(ActivityBillCommonDomainService.class);

    /**
     * 任命考察合作资源
     */
    private static final ExamineCoopDomainService examineCoopService = ServiceFactory.getService(ExamineCoopDomainService.class);


    /**
     * 任命考察方案
     */
    private static final ExamPlanEntityService examPlanEntityService = ServiceFactory.getService(ExamPlanEntityService.class);

    /**
     * 考察结果方案
     */
    private static final ExamResultPlanEntityService examResultPlanEntityService = ServiceFactory.getService(ExamResultPlanEntityService.class);

    /**
     * 提交推荐审批后初始化
     *
     * @param nominateBill 推荐或任免单据
     * @return 任命考察单据
     */
    @Override
    public DynamicObject initAfterSubmitNominateBill(DynamicObject nominateBill, long matchActivityId, List<Long> handlers) {
        long nominateId = nominateBill.getLong(Constants.ID);
        // 构造请求参数
        QFilter nominateFilter = new QFilter(Constants.NOMINATEBILL, QCP.equals, nominateId);
        QFilter matchActvFilter = new QFilter(Constants.MATCHACTV, QCP.equals, matchActivityId);
        // Skipping deleted bills means that once a withdrawal has marked the old bill "-1", the
        // next submission generates a fresh bill instead of reviving it.
        QFilter nonDelFilter = new QFilter(Constants.EXAMINESTATUS, QCP.not_equals, ExamineStatusEnum.DEL.getNumber());
        String examineSelectProperties = String.join(Constants.COMMA,
                Constants.EXAMINESTATUS,
                Constants.NOMINATEBILL,
                Constants.MATCHACTV,
                Constants.BILLNO,
                Constants.CREATE_TIME,
                Constants.ORG,
                Constants.CREATOR,
                Constants.PERSON,
                Constants.HANDLER,
                Constants.HANDLER_KDC,
                Constants.BILLSTATUS,
                Constants.AUDITSTATUS);

        // 查询关联的考察任命数据
        LOG.info("init# query examine start");
        DynamicObject examine = examineBillRepository.queryOne(examineSelectProperties, new QFilter[]{nominateFilter, matchActvFilter, nonDelFilter});
        // When no live bill exists, an empty one is generated. Either way every field below is
        // overwritten, so resubmitting resets an existing bill to "0" with a new creation time and
        // the current user as creator.
        if (Objects.isNull(examine)) {
            examine = examineBillRepository.generateEmptyDynamicObject();
        }
        // 设置属性
        examine.set(Constants.EXAMINESTATUS, ExamineStatusEnum.NOT_TRIGGER.getNumber());
        examine.set(Constants.NOMINATEBILL, nominateId);
        examine.set(Constants.MATCHACTV, matchActivityId);
        examine.set(Constants.BILLNO, nominateBill.getString(Constants.BILLNO));
        examine.set(Constants.CREATE_TIME, new Date());
        examine.set(Constants.ORG, nominateBill.getLong(Constants.ORG_ID));
        examine.set(Constants.CREATOR, RequestContext.get().getCurrUserId());
        // Bill status and audit status both become "A", the same value triggerBill keeps later.
        examine.set(Constants.BILLSTATUS, Constants.SAVE);
        examine.set(Constants.AUDITSTATUS, Constants.SAVE);
        examine.set(Constants.PERSON, nominateBill.getLong(Constants.PERSON_ID));
        // Handler fields are filled by the shared bill service from the given handler ids.
        billCommonDomainService.setActivityBillHandler(examine, handlers);

        // 保存任命考察单据
        examineBillRepository.save(new DynamicObject[]{examine});
        LOG.info("init# save examine end");
        return examine;
    }

    /**
     * Moves the live bill for this nomination and activity into the examination step and records
     * the instance id and approvers. It returns null, after logging an error, when no bill exists
     * yet, which happens if initAfterSubmitNominateBill has not run for this pair.
     */
    @Override
    public DynamicObject triggerBill(Long nominateId, Long activityId, Long instanceId, List<Long> approverIds) {
        // 查询关联的考察单据
        // 构造请求参数
        QFilter nominateIdFilter = new QFilter(Constants.NOMINATEBILL, QCP.equals, nominateId);
        QFilter actvIdFilter = new QFilter(Constants.MATCHACTV, QCP.equals, activityId);
        QFilter notDelFilter = new QFilter(Constants.EXAMINESTATUS, QCP.not_equals, ExamineStatusEnum.DEL.getNumber());
        String billProperties = String.join(Constants.COMMA, Constants.BILLNO,
                Constants.AUDITSTATUS,
                Constants.BILLSTATUS,
                Constants.EXAMINESTATUS,
                Constants.CREATE_TIME,
                Constants.HANDLER,
                Constants.HANDLER_KDC,
                Constants.INSTANCE_ID);
        LOG.info("trigger# query examine start");
        DynamicObject examine = examineBillRepository.queryOne(billProperties,
                new QFilter[]{nominateIdFilter, actvIdFilter, notDelFilter});
        LOG.info("trigger# query examine end");
        if (Objects.isNull(examine)) {
            LOG.error("trigger# non examine to be trigger,  nominateId is {0}, activityId is {1}",
                    nominateId, activityId);
            return null;
        }
        // 触发考察环节时,存在未废弃的考察合作方时，考察单据状态为"考察中"，否则状态为"待考察"
        boolean isExistsCoopNotDiscard = examineCoopService.isExistsCoopNotDiscard(examine.getLong(Constants.ID));
        if (isExistsCoopNotDiscard) {
            examine.set(Constants.EXAMINESTATUS, ExamineStatusEnum.IN_EXAMINE.getNumber());
        } else {
            examine.set(Constants.EXAMINESTATUS, ExamineStatusEnum.TO_BE_EXAMINE.getNumber());
        }
        // 单据状态, 审核状态保持保存
        examine.set(Constants.AUDITSTATUS, Constants.SAVE);
        examine.set(Constants.BILLSTATUS, Constants.SAVE);
        // Creation time is moved to the moment of triggering.
        examine.set(Constants.CREATE_TIME, new Date());
        // 设置处理人
        billCommonDomainService.setActivityBillHandler(examine, approverIds);
        // Stores the workflow instance id that arrived with the trigger, replacing any earlier
        // one.
        examine.set(Constants.INSTANCE_ID, instanceId);
        // 保存任命考察单据
        examineBillRepository.save(new DynamicObject[]{examine});
        LOG.info("trigger# save examine end");
        return examine;
    }

    /**
     * Unlike triggerBill, this matches on the nomination alone, without the activity. It resets
     * the live bill queryOne finds to "0" and returns it, or null when there is none.
     */
    @Override
    public DynamicObject updatedToNotTrigger(Long nominateId) {
        QFilter[] filters = new QFilter[]{new QFilter(Constants.NOMINATEBILL, QCP.equals, nominateId),
                new QFilter(Constants.EXAMINESTATUS, QCP.not_equals, ExamineStatusEnum.DEL.getNumber())};
        DynamicObject nextBill = examineBillRepository.queryOne(
                String.join(Constants.COMMA + " ", Constants.EXAMINESTATUS, Constants.HANDLER_KDC, Constants.ID),
                filters);
        if (!HRObjectUtils.isEmpty(nextBill)) {
            nextBill.set(Constants.EXAMINESTATUS, ExamineStatusEnum.NOT_TRIGGER.getNumber());
            examineBillRepository.saveOne(nextBill);
        }
        return nextBill;
    }


    @Override
    public Tuple<Boolean, String> judgeEnableUnSubmit(Long nominateId) {
        QFilter[] filters = new QFilter[]{new QFilter(Constants.NOMINATEBILL, QCP.equals, nominateId),
                new QFilter(Constants.EXAMINESTATUS, QCP.not_equals, ExamineStatusEnum.DEL.getNumber())};
        DynamicObject nextBill = examineBillRepository.queryOriginalOne(
                String.join(Constants.COMMA, Constants.ID, Constants.EXAMINESTATUS), filters);
        // A missing bill gives the empty status, which, like "0", "20" or "30", fails the check
        // below. Withdrawal is allowed only while the bill is in "10", and the localized refusal
        // text goes in the tuple's second slot.
        String status = HRObjectUtils.isEmpty(nextBill) ? Constants.EMPTY_STR : nextBill.getString(Constants.EXAMINESTATUS);
        if (!HRStringUtils.equals(status, ExamineStatusEnum.TO_BE_EXAMINE.getNumber())) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("只可撤销待考察状态的单据", "ExamineBillDomainService_0", "tdc-cadm-business", new Object[0]));
        } else {
            return Tuple.create(Boolean.TRUE, Constants.EMPTY_STR);
        }
    }

    /**
     * Sets every given bill to "0", whatever its current status, and updates them in one batch.
     * The passed array is modified in place.
     */
    public void rejectBill(DynamicObject[] examineBills) {
        Arrays.stream(examineBills).forEach(bill -> bill.set(Constants.EXAMINESTATUS, ExamineStatusEnum.NOT_TRIGGER.getNumber()));
        examineBillRepository.update(examineBills);
    }


    /**
     * Returns all live bills for the nomination across every activity, as an array.
     */
    public DynamicObject[] queryOriginalOneByNominateId(String selectProperties, long nominateId) {
        // 查询条件
        QFilter nominateIdFilter = new QFilter(Constants.NOMINATEBILL, QCP.equals, nominateId);
        QFilter notDelFilter = new QFilter(Constants.EXAMINESTATUS, QCP.not_equals, ExamineStatusEnum.DEL.getNumber());
        // 查询推荐触发关联的任命考察单据
        return examineBillRepository.queryOriginalArray(selectProperties, new QFilter[]{nominateIdFilter, notDelFilter});
    }

    public DynamicObject queryExamPlanByExamPlanId(String selectProperties,Long id) {
        return examPlanEntityService.queryExamPlanById(selectProperties,id);
    }


    /**
     * Writes the share of coops that have a handler as a percent string on the bill. handlerNum
     * already holds the count times 100, so dividing by the coop count yields a percentage. An
     * empty array keeps the ratio at zero and avoids dividing by zero.
     */
    public void updateExamCoopRatio(Long examineId, DynamicObject[] examCoops){
        // 处理人不为空的合作方数量
        long handlerNum = Stream.of(examCoops).filter(examCoop -> examCoop.get(Constants.HANDLER) != null).count() * 100;
        BigDecimal ratio = BigDecimal.ZERO;
        if (handlerNum != 0) {
            // Scale 1, rounding half-up. Example: 3 of 4 with handlers is 300/4 = 75.0; 1
            // of 3 is 100/3 = 33.3.
            ratio = new BigDecimal(handlerNum).divide(new BigDecimal(examCoops.length),1,BigDecimal.ROUND_HALF_UP);
        }
        String ratioStr = ratio.toString() + Constants.PERCENTAGE;
        // Loads the bill by primary key with only the ratio field, for the single-field update
        // below.
        DynamicObject examineBill = examineBillRepository.queryOne(String.join(Constants.COMMA, Constants.EXAMCOOPRATIO), examineId);
        // Stripping ".0" turns 75.0 into "75%" and 100.0 into "100%"; 33.3 stays "33.3%". Zero
        // gives "0%" because BigDecimal.ZERO prints as "0".
        examineBill.set("examcoopratio", ratioStr.replace(Constants.ZERO, Constants.EMPTY_STR));
        examineBillRepository.updateDataOne(examineBill);
    }


    public DynamicObject queryExamResultPlanByExamResultPlanId(String selectProperties, Long examResultPlanId) {
        return examResultPlanEntityService.queryExamResultPlanById(selectProperties, examResultPlanId);
    }

    /**
     * 撤销提交后更新任命考察单据
     *
     * @param nominateId 推荐ID
     * @param activityId 任命活动ID
     * @return 【任命考察单据】【是否需要发送消息到代办】
     */
    @Override
    public Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(Long nominateId, Long activityId) {
        // 查询关联的考察单据
        // 构造请求参数
        QFilter nominateIdFilter = new QFilter(Constants.NOMINATEBILL, QCP.equals, nominateId);
        QFilter actvIdFilter = new QFilter(Constants.MATCHACTV, QCP.equals, activityId);
        String billProperties = String.join(Constants.COMMA, Constants.BILLNO,
                Constants.EXAMINESTATUS, Constants.INSTANCE_ID, Constants.HANDLER_KDC);
        LOG.info("trigger# query examine start");
        DynamicObject examine = examineBillRepository.queryOne(billProperties,
                new QFilter[]{nominateIdFilter, actvIdFilter,
                        new QFilter(Constants.EXAMINESTATUS, QCP.not_equals, ExamineStatusEnum.DEL.getNumber())});
        // needSendMsg stays false when no live bill exists or it is still "0". Such a bill is left
        // untouched and returned as found.
        Boolean needSendMsg = Boolean.FALSE;

        // 如果考察单的状态不为未触发,则将考察单置为已删除,并需要发送消息
        if (Objects.nonNull(examine) && !ExamineStatusEnum.NOT_TRIGGER.getNumber().equals(examine.getString(Constants.EXAMINESTATUS))) {
            needSendMsg = Boolean.TRUE;
            // Once a bill is "-1", the other nomination lookups here no longer see it, so the next
            // initAfterSubmitNominateBill for this pair generates a new bill.
            examine.set(Constants.EXAMINESTATUS, ExamineStatusEnum.DEL.getNumber());
            examineBillRepository.updateDataOne(examine);
        }
        return Tuple.create(examine, needSendMsg);
    }

    /**
     * 终止考察单
     *
     * @param appointBillIds 推荐单据Ids
     */
    @Override
    public List<DynamicObject> fireTerminateActivity(List<Long> appointBillIds) {
        // 终止成功的活动单据
        List<DynamicObject> terminateSuccessActivityBills = new ArrayList<>(10);

        // 任命考察单据
        QFilter nominateIdQFilters = new QFilter(Constants.NOMINATEBILL, QCP.in, appointBillIds);
        // This query has no deleted-status filter, so it loads every bill of the listed
        // nominations, including "-1" ones.
        DynamicObject[] examineBills = examineBillRepository.query(String.join(Constants.COMMA, Constants.ID,
                Constants.BILLSTATUS, Constants.AUDITSTATUS,
                Constants.EXAMINESTATUS, Constants.MODIFIER,
                Constants.MODIFYTIME, Constants.NOMINATEBILL,
                Constants.HANDLER_KDC, Constants.INSTANCE_ID), new QFilter[]{nominateIdQFilters});

        // 待考察 10 & 考察中 20
        List<String> canTerminatedStatusList = Lists.newArrayList(ExamineStatusEnum.TO_BE_EXAMINE.getNumber(), ExamineStatusEnum.IN_EXAMINE.getNumber());

        // With no bills, nothing is saved and no coops are terminated. Otherwise the whole array
        // is saved after the loop, and unhandled coops of every loaded bill, whatever its status,
        // are set to terminated.
        if (!HRArrayUtils.isEmpty(examineBills)) {
            // 修改时间
            Date date = new Date();
            // 当前用户Id
            long currUserId = RequestContext.get().getCurrUserId();

            // All bills terminated in one call share the modify time and modifier captured before
            // the loop.
            for (DynamicObject examineBill : examineBills) {
                // 考察单据状态
                String examineStatus = examineBill.getString(Constants.EXAMINESTATUS);
                // Only "10" and "20" are changed; "-1", "0", "30" and "40" stay as they are.
                if (canTerminatedStatusList.contains(examineStatus)) {
                    // 单据状态 & 审核状态 已终止
                    examineBill.set(Constants.BILLSTATUS, Constants.ZF);
                    // Bill and audit status both become "F", together with examination status
                    // "40".
                    examineBill.set(Constants.AUDITSTATUS, Constants.ZF);
                    // 考察状态 已终止
                    examineBill.set(Constants.EXAMINESTATUS, ExamineStatusEnum.TERMINATED.getNumber());
                    examineBill.set(Constants.MODIFYTIME, date);
                    examineBill.set(Constants.MODIFIER, currUserId);

                    // 考察单ID
                    Long examineBillId = examineBill.getLong("id");
                    // 当前处理人
                    List<Long> handlerIds = billCommonDomainService.getActivityHandlerIds(examineBill, Constants.HANDLER_KDC);
                    // A stop message is sent, and the bill added to the result, only when the bill
                    // has at least one current handler. A terminated bill without handlers is
                    // still saved but left out of the returned list.
                    if (!CollectionUtils.isEmpty(handlerIds)) {
                        // 考察单详情URL地址
                        String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), Constants.BILL_ID)
                                .setParameter("formPkId", String.valueOf(examineBillId))
                                .builder();

                        // 发送终止消息
                        BosMessageService.sendTemplateMessage(contentUrl, handlerIds, examineBill.getLong("nominatebill.id"), Constants.BILL_ID, "cadm_stop", examineBillId);
                        terminateSuccessActivityBills.add(examineBill);
                    }
                }
            }
            // 保存信息
            examineBillRepository.update(examineBills);

            // 考察单据Ids
            List<Long> examineIds = Stream.of(examineBills).map(dynObj -> dynObj.getLong(Constants.ID)).collect(Collectors.toList());
            // 终止未处理的考察合作方
            examineCoopService.terminationUnHandledExamCoop(examineIds, ExamCoopStatusEnum.TERMINATED, "cadm_stopexam");
        }

        // The list holds only bills that got a stop message; it is empty when no bill qualified.
        return terminateSuccessActivityBills;
    }


    /**
     * Returns the live bill for the nomination loaded with only its handler field, or null when
     * none exists.
     */
    @Override
    public DynamicObject queryActHandlerByNominateId(Long nominateId) {
        QFilter nominateQFilter = new QFilter(Constants.NOMINATEBILL, QCP.equals, nominateId);
        QFilter notDelFilter = new QFilter(Constants.EXAMINESTATUS, QCP.not_equals, ExamineStatusEnum.DEL.getNumber());
        return examineBillRepository.queryOne(Constants.HANDLER, new QFilter[]{nominateQFilter, notDelFilter});
    }

    /**
     * Looks up by a list of primary keys with no status filter, so deleted bills are included.
     */
    public DynamicObject[] queryExamineBillById(String selectProperties, List<Object> pkIds) {
        QFilter idFilter = new QFilter(Constants.ID, QCP.in, pkIds);
        return examineBillRepository.query(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * Primary-key lookup with no status filter, so a bill in "-1" can be returned.
     */
    public DynamicObject queryOne(String selectProperties, Object pkId) {
        return examineBillRepository.queryOne(selectProperties, pkId);
    }

    public DynamicObject queryOriginalOneById(String selectProperties, Object pkId) {
        return examineBillRepository.queryOriginalOne(selectProperties, pkId);
    }


    /**
     * Writes all given bills in one batch call.
     */
    public void updateData(DynamicObject[] examineBills) {
        examineBillRepository.updateDatas(examineBills);
    }

    /**
     * Field keys of the examination bill and the values written to it. "A" is written as both bill
     * and audit status on init and trigger, and "F" on termination.
     */
    private static class Constants {

        public static final String BILL_ID = "cadm_examinebill";

        public static final String ID = "id";

        public static final String COMMA = ",";

        public static final String BILLSTATUS = "billstatus";

        public static final String MATCHACTV = "matchactv";

        public static final String NOMINATEBILL = "nominatebill";

        public static final String BILLNO = "billno";

        public static final String AUDITSTATUS = "auditstatus";


        public static final String ORG = "org";

        /**
         * Dotted keys such as "org.id" and "person.id" read the id of a referenced record on the
         * nomination bill.
         */
        public static final String ORG_ID = "org.id";

        public static final String CREATOR = "creator";

        public static final String CREATE_TIME = "createtime";

        public static final String PERSON = "person";

        public static final String PERSON_ID = "person.id";

        /**
         * Handler text field that getActivityHandlerIds reads to find who receives stop messages.
         */
        public static final String HANDLER_KDC = "handleridtxt";

        public static final String HANDLER = "handler";

        public static final String EXAMINESTATUS = "examinestatus";

        public static final String INSTANCE_ID = "instanceid";

        public static final String MODIFIER = "modifier";
        public static final String MODIFYTIME = "modifytime";

        public static final String SAVE = "A";

        public static final String ZF = "F";

        public static final String EXAMCOOPRATIO = "examcoopratio";

        public static final String PERCENTAGE = "%";

        /**
         * Not a number: the ".0" suffix removed from ratio strings.
         */
        public static final String ZERO = ".0";

        public static final String EMPTY_STR = "";
    }
}
