/*
 * Maintains issue bills (cadm_appointissue) as one stage of the appointment workflow, through the
 * IActivityBillCommonService operations. initAfterSubmitNominateBill creates the bill, or resets
 * it to UN_TRIGGER. triggerBill moves it to TOBE_ISSUE once approval finishes. rejectBill and
 * updatedToNotTrigger send it back to UN_TRIGGER, updateAfterUnSubmitNominate marks it DEL, and
 * fireTerminateActivity moves TOBE_ISSUE bills to TERMINATED and notifies their handlers. Writing
 * handlers and reading handler ids are left to the shared ActivityBillCommonDomainService. Most
 * lookups key on nominatebill, often with matchactv, and skip bills whose status is DEL.
 */
package kd.tdc.cadm.bussiness.domain.issue.service;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.IActivityBillCommonService;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

public class IssueBillDomainService implements IActivityBillCommonService {
    private static final Log logger = LogFactory.getLog(IssueBillDomainService.class);
    private static final HRBaseServiceHelper issueBillRepository = new HRBaseServiceHelper("cadm_appointissue");
    /**
     * Shared handler logic: setActivityBillHandler writes handlers onto a bill, and
     * getActivityHandlerIds reads them back from handleridtxt.
     */
    private static final ActivityBillCommonDomainService billCommonDomainService = ServiceFactory.getService(ActivityBillCommonDomainService.class);

    /**
     * 提交任免审批之后,初始化签发单
     *
     * @param nominateBill    任免单
     * @param matchActivityId 任免批次id
     * @param handlers        节点经办人id
     */
    @Override
    public DynamicObject initAfterSubmitNominateBill(DynamicObject nominateBill, long matchActivityId, List<Long> handlers) {
        long nominateId = nominateBill.getLong("id");
        // 根据审批任免id查签发单
        QFilter nominateFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter matchActvFilter = new QFilter("matchactv", "=", matchActivityId);
        QFilter nonDelFilter = new QFilter("issuestatus", "!=", IssueStatusEnum.DEL.getNumber());

        // Reusing an existing non-deleted bill for the same nominate bill and batch means a
        // resubmission resets that bill instead of creating a second one.
        DynamicObject issueBill = issueBillRepository
            .queryOne("issuestatus,nominatebill,matchactv,billno,createtime,org,creator,person,handler,handleridtxt,billstatus,auditstatus"
                , new QFilter[]{nominateFilter, matchActvFilter, nonDelFilter});

        // When no bill is found, a new empty one is created and filled in below.
        if (Objects.isNull(issueBill)) {
            issueBill = issueBillRepository.generateEmptyDynamicObject();
            logger.info(MessageFormat.format("IssueBillServiceImpl.initIssueBill(): query issue bill fail, bill is null, the params is nominateId[{0}],matchActvId[{1}]", nominateId, matchActivityId));
        }
        // The bill is saved with billstatus and auditstatus "A" and the UN_TRIGGER status, whether
        // it is new or reused.
        issueBill.set("billstatus", "A");
        issueBill.set("auditstatus", "A");
        issueBill.set("issuestatus", IssueStatusEnum.UN_TRIGGER.getNumber());
        issueBill.set("issuestatus", IssueStatusEnum.UN_TRIGGER.getNumber());
        issueBill.set("nominatebill", nominateId);
        issueBill.set("matchactv", matchActivityId);
        issueBill.set("billno", nominateBill.getString("billno"));
        issueBill.set("createtime", new Date());
        // nominateBill must have org and person loaded, since their ids are read through the ".id"
        // path.
        issueBill.set("org", nominateBill.getLong("org.id"));
        issueBill.set("creator", RequestContext.get().getCurrUserId());
        issueBill.set("person", nominateBill.getLong("person.id"));
        // Handlers are written onto the bill before the single save, so they are stored together
        // with the status.
        billCommonDomainService.setActivityBillHandler(issueBill, handlers);
        issueBillRepository.save(new DynamicObject[]{issueBill});
        logger.info("IssueBillServiceImpl.initIssueBill(): save issue bill finish");
        return issueBill;
    }

    /**
     * 任免审批完成，触发签发单
     *
     * @param nominateId  任免id
     * @param activityId  任免阶段id
     * @param instanceId  流程实例id
     * @param approverIds 审批人
     * @return 签发单
     */
    @Override
    public DynamicObject triggerBill(Long nominateId, Long activityId, Long instanceId, List<Long> approverIds) {
        // Uses the same nominate/batch/non-deleted key as initAfterSubmitNominateBill, so it finds
        // the bill created there.
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter actvIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDelFilter = new QFilter("issuestatus", "!=", IssueStatusEnum.DEL.getNumber());
        DynamicObject issueBill = issueBillRepository.queryOne("billno,issuestatus,createtime,handler,handleridtxt,billstatus,auditstatus,instanceid", new QFilter[]{nominateIdFilter, actvIdFilter, notDelFilter});
        // If no bill exists, nothing is saved and null is returned, so callers must check for
        // null.
        if (Objects.isNull(issueBill)) {
            logger.error(MessageFormat.format("IssueBillServiceImpl.trigger(): trigger issue bill fail, issue bill is null, nominateId is {0}, activityId is {1}", nominateId, activityId));
            return issueBill;
        }
        logger.info(MessageFormat.format("IssueBillServiceImpl.trigger(): query issue bill finish, billno is {0}", issueBill.getString("billno")));
        issueBill.set("billstatus", "A");
        issueBill.set("auditstatus", "A");
        // On trigger, createtime is reset to the trigger time, the approvers replace the earlier
        // handlers, and the workflow instance id is recorded.
        issueBill.set("issuestatus", IssueStatusEnum.TOBE_ISSUE.getNumber());
        issueBill.set("createtime", new Date());
        billCommonDomainService.setActivityBillHandler(issueBill, approverIds);
        issueBill.set("instanceid", instanceId);
        issueBillRepository.save(new DynamicObject[]{issueBill});
        logger.info("IssueBillServiceImpl.trigger(): save issue bill finish");
        return issueBill;
    }

    /**
     * 将签发单的状态更新为未触发
     */
    @Override
    public DynamicObject updatedToNotTrigger(Long nominateId) {
        // 下一阶段单据存在
        QFilter[] filters = {new QFilter("nominatebill", "=", nominateId), new QFilter("issuestatus", "!=", IssueStatusEnum.DEL.getNumber())};
        // Matches on nominate bill only, whatever the activity; deleted bills are skipped.
        DynamicObject nextBill = issueBillRepository.queryOne("issuestatus, handleridtxt, id", filters);
        // When no non-deleted bill exists, nothing is written and the empty result is returned as
        // is.
        if (!HRObjectUtils.isEmpty(nextBill)) {
            // 将后续流程中存在的数据状态更新为未触发
            nextBill.set("issuestatus", IssueStatusEnum.UN_TRIGGER.getNumber());
            issueBillRepository.saveOne(nextBill);
        }
        return nextBill;
    }

    /**
     * 判断是否可以撤销提交
     * 当签发单为待签发时，才可以
     *
     * @return 是否可撤销及提示信息
     */
    @Override
    public Tuple<Boolean, String> judgeEnableUnSubmit(Long nominateId) {
        // 下一阶段单据存在
        QFilter[] filters = {new QFilter("nominatebill", "=", nominateId), new QFilter("issuestatus", "!=", IssueStatusEnum.DEL.getNumber())};
        DynamicObject nextBill = issueBillRepository.queryOriginalOne("id,issuestatus", filters);
        // A missing bill counts as status "", so it fails the check below.
        String status = HRObjectUtils.isEmpty(nextBill) ? "" : nextBill.getString("issuestatus");
        // Only a TOBE_ISSUE ("20") bill can be withdrawn. For example, a bill in "30" or "10"
        // returns FALSE with the localized message.
        if (!HRStringUtils.equals(status, IssueStatusEnum.TOBE_ISSUE.getNumber())) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("只可撤销待签发状态的单据", "IssueBillDomainService_0", "tdc-cadm-business", new Object[0]));
        }
        return Tuple.create(Boolean.TRUE, "");
    }

    /**
     * 签发单驳回，状态变成未触发
     * @param issueBills 签发单
     */
    public void rejectBill(DynamicObject[] issueBills) {
        // Every bill given is set to UN_TRIGGER whatever its current status; this method does not
        // check canBeRejected.
        Arrays.stream(issueBills).forEach(bill -> bill.set("issuestatus", IssueStatusEnum.UN_TRIGGER.getNumber()));
        issueBillRepository.update(issueBills);
    }

    /**
     * Loads the bills whose ids are in ids, with only selectedFields.
     */
    public DynamicObject[] queryIssueBillById(String selectedFields, List<Object> ids){
        QFilter idFilter = new QFilter("id", "in", ids);
        return issueBillRepository.query(selectedFields, new QFilter[]{idFilter});
    }

    public DynamicObject queryOne(String selectedFields, Object id){
        return issueBillRepository.queryOne(selectedFields, id);
    }

    /**
     * 查原始签发单
     * @param ids 签发单id
     * @return 签发单
     */
    public DynamicObject[] queryOriginalIssueBillById(String selectedFields, List<Long> ids){
        // Same id filter as queryIssueBillById, but through queryOriginalArray.
        QFilter idFilter = new QFilter("id", "in", ids);
        return issueBillRepository.queryOriginalArray(selectedFields, new QFilter[]{idFilter});
    }

    /**
     * 根据任免id 查询未删除的签发单据
     * @param nominateBillId 任免id
     * @return 签发单
     */
    public DynamicObject queryOneByNominateId(String selectedFields, long nominateBillId){
        QFilter nominateBillFilter = new QFilter("nominatebill", "=", nominateBillId);
        QFilter notDelFilter = new QFilter("issuestatus", "!=", IssueStatusEnum.DEL.getNumber());
        // This matches on nominatebill alone, so the batch is not part of the key.
        return issueBillRepository.queryOne(selectedFields, new QFilter[]{nominateBillFilter, notDelFilter});
    }

    /**
     * 撤销提交任免后，将当前阶段已触发的签发单置为删除
     *
     * @return 签发单及是否需要发送消息
     */
    @Override
    public Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(Long nominateId, Long activityId) {
        // 各阶段不一样，当前阶段是签发单
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        // Unlike updatedToNotTrigger, this lookup is limited to the given batch.
        QFilter matchActvIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDelFilter = new QFilter("issuestatus", "!=", IssueStatusEnum.DEL.getNumber());
        // Like the other stage lookups, deleted bills are excluded here.
        DynamicObject issueBill = issueBillRepository.queryOne("billno,issuestatus,instanceid,handleridtxt", new QFilter[]{nominateIdFilter, matchActvIdFilter, notDelFilter});
        Boolean needSendMsg = Boolean.FALSE;
        // A bill still in UN_TRIGGER is left untouched and needs no message. Any other non-deleted
        // status is switched to DEL, and the caller is told to send a message. A missing bill
        // yields (null, FALSE).
        if (issueBill != null && !IssueStatusEnum.UN_TRIGGER.getNumber().equals(issueBill.getString("issuestatus"))) {
            needSendMsg = Boolean.TRUE;
            issueBill.set("issuestatus", IssueStatusEnum.DEL.getNumber());
            issueBillRepository.updateDataOne(issueBill);
        }
        return Tuple.create(issueBill, needSendMsg);
    }

    /**
     * 终止活动，结束阶段单据
     * @param nominateBillIds 任免单据
     * @return 终止的下一阶段单据
     */
    @Override
    public List<DynamicObject> fireTerminateActivity(List<Long> nominateBillIds) {
        List<DynamicObject> terminateSuccessActivityBills = new ArrayList<>(10);
        // No DEL filter is applied here; the status check below already ignores deleted bills.
        QFilter nominateIdQFilters = new QFilter("nominatebill", "in", nominateBillIds);
        DynamicObject[] issueBills = issueBillRepository
            .query("id,billstatus,auditstatus,issuestatus,modifier,modifytime,nominatebill,handleridtxt,instanceid", new QFilter[]{nominateIdQFilters});

        // Only TOBE_ISSUE bills can be terminated; all other statuses are skipped.
        List<String> canTerminatedStatusList = Lists.newArrayList(IssueStatusEnum.TOBE_ISSUE.getNumber());
        if (!HRArrayUtils.isEmpty(issueBills)) {
            // One timestamp and modifier are shared by every bill terminated in this call.
            Date date = new Date();
            long currUserId = RequestContext.get().getCurrUserId();
            Arrays.stream(issueBills).forEach(issueBill -> {
                String issueStatus = issueBill.getString("issuestatus");
                if (!canTerminatedStatusList.contains(issueStatus)) {
                    // A return inside the forEach lambda skips only the current bill.
                    return;
                }
                // bill data
                issueBill.set("billstatus", "F");
                // billstatus and auditstatus both become "F" along with the TERMINATED status.
                issueBill.set("auditstatus", "F");
                issueBill.set("issuestatus", IssueStatusEnum.TERMINATED.getNumber());
                issueBill.set("modifytime", date);
                issueBill.set("modifier", currUserId);

                // send message
                Long issueBillId = issueBill.getLong("id");
                List<Long> handlerIds = billCommonDomainService.getActivityHandlerIds(issueBill, "handleridtxt");
                // A bill with no handlers has already been changed to TERMINATED, so the batch
                // update at the end still saves it, but it gets no message and is left out of the
                // returned list.
                if (CollectionUtils.isEmpty(handlerIds)) {
                    return;
                }
                // The message link opens the issue-bill form on this bill through its formPkId
                // parameter.
                String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_appointissue").setParameter("formPkId", String.valueOf(issueBillId)).builder();
                BosMessageService.sendTemplateMessage(contentUrl, handlerIds, issueBill.getLong("nominatebill.id"), "cadm_appointissue", "cadm_stop", issueBillId);

                terminateSuccessActivityBills.add(issueBill);
            });

            // Every queried bill is written back, including the ones skipped above without
            // changes.
            issueBillRepository.update(issueBills);
        }
        return terminateSuccessActivityBills;
    }

    @Override
    public DynamicObject queryActHandlerByNominateId(Long nominateBillId) {
        // Loads only the handler field of the nominate bill's non-deleted issue bill.
        return queryOneByNominateId("handler", nominateBillId);
    }

}
