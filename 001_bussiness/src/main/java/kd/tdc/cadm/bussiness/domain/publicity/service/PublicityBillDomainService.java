/*
 * Keeps the publicity bill that follows an appointment (nominate) bill in step with that bill's
 * workflow, reading and writing the cadm_publicity entity through one shared repository helper. A
 * bill is created or reset as not-triggered when the nominate bill is submitted, set to awaiting
 * publicity when its activity is triggered, and marked deleted or terminated when the nominate
 * bill is withdrawn or stopped. Form actions then publish single bills or batches and move them on
 * by date. Most lookups find the bill by its nominate bill id and skip deleted ones, so a deleted
 * bill stays stored but is invisible to them.
 */
package kd.tdc.cadm.bussiness.domain.publicity.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.IActivityBillCommonService;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**
 * 任前公示单
 */
public class PublicityBillDomainService implements IActivityBillCommonService {
    private static final Log logger = LogFactory.getLog(PublicityBillDomainService.class);
    /**
     * Static and shared by all instances; every read and write in this class goes to the
     * cadm_publicity entity through it.
     */
    private static final HRBaseServiceHelper publicityBillRepository = new HRBaseServiceHelper("cadm_publicity");
    /**
     * Supplies the handler handling shared with the other activity bills: writing handlers onto a
     * bill and reading their ids back from handleridtxt.
     */
    private final ActivityBillCommonDomainService billCommonDomainService = ServiceFactory.getService(ActivityBillCommonDomainService.class);

    /**
     * 根据提交的任免审批单初始化公示单（未触发）
     */
    @Override
    public DynamicObject initAfterSubmitNominateBill(DynamicObject nominateBill, long matchActivityId, List<Long> handlers) {
        // An empty nominate bill gives null and nothing is written.
        if (HRObjectUtils.isEmpty(nominateBill)) {
            logger.info("nominatebill is null");
            return null;
        }
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateBill.getLong("id"));
        QFilter actvIdFilter = new QFilter("matchactv", "=", matchActivityId);
        QFilter nonDelFilter = new QFilter("pubstatus", "!=", PublicityStatusEnum.DEL.getPubStatus());
        // A resubmit reuses the non-deleted bill found for this nominate bill and activity instead
        // of adding a second one; only when none exists is a blank bill generated.
        DynamicObject pubBill = publicityBillRepository.queryOne("pubstatus,nominatebill,matchactv,billno,createtime,org,creator,person,handler,handleridtxt",
                new QFilter[]{ nominateIdFilter, actvIdFilter, nonDelFilter });
        if (Objects.isNull(pubBill)) {
            pubBill = publicityBillRepository.generateEmptyDynamicObject();
        }
        pubBill.set("billno", nominateBill.getString("billno"));
        pubBill.set("nominatebill", nominateBill.getPkValue());
        // Whether new or reused, the bill's status goes back to not-triggered ("0").
        pubBill.set("pubstatus", PublicityStatusEnum.NOT_TRIGGER.getPubStatus());
        pubBill.set("matchactv", matchActivityId);
        pubBill.set("org", nominateBill.get("org"));
        // A current user id of 0 is replaced by user 1, so the creator set here is never 0.
        pubBill.set("creator", RequestContext.get().getCurrUserId() == 0 ? 1L : RequestContext.get().getCurrUserId());
        pubBill.set("person", nominateBill.getLong("person.id"));
        billCommonDomainService.setActivityBillHandler(pubBill, handlers);
        publicityBillRepository.saveOne(pubBill);
        return pubBill;
    }

    /**
     * 触发：置为待公示
     */
    @Override
    public DynamicObject triggerBill(Long nominateId, Long activityId, Long instanceId, List<Long> approverIds) {
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter actvIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDelFilter = new QFilter("pubstatus", "!=", PublicityStatusEnum.DEL.getPubStatus());
        // Expects the bill created by initAfterSubmitNominateBill for the same nominate bill and
        // activity; if there is none, an error is logged and null returned with nothing written.
        DynamicObject pubBill = publicityBillRepository.queryOne("billno,billstatus,auditstatus,pubstatus,createtime,handler,handleridtxt,instanceid",
                new QFilter[]{ nominateIdFilter, actvIdFilter, notDelFilter });
        if (Objects.isNull(pubBill)) {
            logger.error("trigger# non publicity to be trigger,  nominateId is {0}, activityId is {1}", nominateId, activityId);
            return null;
        }
        // Bill and audit status are reset together with moving the publicity status to awaiting
        // publicity ("1"), the only status judgeEnableUnSubmit accepts and one of the two
        // canBePublicity accepts.
        pubBill.set("billstatus", "A");
        pubBill.set("auditstatus", "A");
        pubBill.set("pubstatus", PublicityStatusEnum.BE_PUBLIC.getPubStatus());
        // createtime is overwritten with the moment of triggering.
        pubBill.set("createtime", new Date());
        // The approvers of the triggering activity are written as the bill's handlers, and the
        // workflow instance id is kept on the bill.
        billCommonDomainService.setActivityBillHandler(pubBill, approverIds);
        pubBill.set("instanceid", instanceId);
        publicityBillRepository.updateOne(pubBill);
        return pubBill;
    }

    @Override
    public DynamicObject updatedToNotTrigger(Long nominateId) {
        // Unlike the other reset paths this lookup does not filter by activity, so whichever
        // non-deleted bill of the nominate bill the query returns is reset; with none found, null
        // is returned.
        DynamicObject pubBill = publicityBillRepository.queryOne("pubstatus,handleridtxt,id",
                new QFilter[]{ new QFilter("nominatebill", "=", nominateId),
                        new QFilter("pubstatus", "!=", PublicityStatusEnum.DEL.getPubStatus()) });
        if (!HRObjectUtils.isEmpty(pubBill)) {
            pubBill.set("pubstatus", PublicityStatusEnum.NOT_TRIGGER.getPubStatus());
            publicityBillRepository.saveOne(pubBill);
        }
        return pubBill;
    }

    @Override
    public Tuple<Boolean, String> judgeEnableUnSubmit(Long nominateId) {
        DynamicObject pubBill = publicityBillRepository.queryOriginalOne("id,pubstatus",
                new QFilter[]{ new QFilter("nominatebill", "=", nominateId),
                        new QFilter("pubstatus", "!=", PublicityStatusEnum.DEL.getPubStatus()) });
        // A missing bill counts as status "", so it fails the check below just as any status other
        // than "1" does.
        String status = HRObjectUtils.isEmpty(pubBill) ? "" : pubBill.getString("pubstatus");
        if (!HRStringUtils.equals(status, PublicityStatusEnum.BE_PUBLIC.getPubStatus())) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("只可撤销待公示状态的单据", "PublicityBillDomainService_0",
                    "tdc-cadm-business", new Object[0]));
        }
        return Tuple.create(Boolean.TRUE, "");
    }

    /**
     * 撤销时将已触发的公示单置为已删除
     */
    @Override
    public Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(Long nominateId, Long activityId) {
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter matchActvIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDelFilter = new QFilter("pubstatus", "!=", PublicityStatusEnum.DEL.getPubStatus());
        DynamicObject pubBill = publicityBillRepository.queryOne("billno,pubstatus,instanceid,handleridtxt",
                new QFilter[]{ nominateIdFilter, matchActvIdFilter, notDelFilter });
        Boolean needSendMsg = false;
        // A null bill returns (null, false). A bill never triggered ("0") is left untouched and
        // needs no message; any other live status is marked deleted ("-1") and flags needSendMsg
        // true for the caller.
        if (pubBill != null && !PublicityStatusEnum.NOT_TRIGGER.getPubStatus().equals(pubBill.getString("pubstatus"))) {
            needSendMsg = true;
            pubBill.set("pubstatus", PublicityStatusEnum.DEL.getPubStatus());
            publicityBillRepository.updateDataOne(pubBill);
        }
        return Tuple.create(pubBill, needSendMsg);
    }

    /**
     * 终止：进行中的公示单置为已终止，并通知处理人
     */
    @Override
    public List<DynamicObject> fireTerminateActivity(List<Long> appointBillIds) {
        List<DynamicObject> terminateSuccessActivityBills = new ArrayList<>(10);
        // Unlike the single-bill lookups, this query does not exclude deleted bills; they are
        // dropped below because "-1" is not in the terminable list.
        DynamicObject[] pubBills = publicityBillRepository.query("id,billstatus,auditstatus,pubstatus,modifier,nominatebill,modifytime,handleridtxt,instanceid",
                new QFilter[]{ new QFilter("nominatebill", "in", appointBillIds) });
        if (pubBills == null || pubBills.length == 0) {
            return terminateSuccessActivityBills;
        }
        // 能够被终止的状态：待公示、待进入公示期、公示中、待提交、待重新公示
        List<String> canTerminatedStatusList = Lists.newArrayList(PublicityStatusEnum.BE_PUBLIC.getPubStatus(),
                PublicityStatusEnum.BE_EFFECTIVE.getPubStatus(),
                PublicityStatusEnum.IN_PUBLIC.getPubStatus(),
                PublicityStatusEnum.BE_SUBMIT.getPubStatus(),
                PublicityStatusEnum.RE_PUBLICIZED.getPubStatus());
        // One timestamp and one user are shared by every bill terminated in this call.
        Date date = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject pubBill : pubBills) {
            // Not-triggered, deleted, completed and already terminated bills are skipped
            // unchanged.
            if (!canTerminatedStatusList.contains(pubBill.getString("pubstatus"))) {
                continue;
            }
            pubBill.set("billstatus", "F");
            pubBill.set("auditstatus", "F");
            // Handler ids are read before the status changes. A bill with no handlers is still
            // terminated and written by the update below, but it gets no message and is not in the
            // returned list.
            List<Long> handlerIds = billCommonDomainService.getActivityHandlerIds(pubBill, "handleridtxt");
            pubBill.set("pubstatus", PublicityStatusEnum.TERMINATED.getPubStatus());
            pubBill.set("modifytime", date);
            pubBill.set("modifier", currUserId);
            if (CollectionUtils.isEmpty(handlerIds)) {
                continue;
            }
            long pubBillId = pubBill.getLong("id");
            // The message links to the publicity form opened on this bill, e.g.
            // base?formId=cadm_publicity&formPkId=12.
            String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_publicity")
                    .setParameter("formPkId", String.valueOf(pubBillId))
                    .builder();
            BosMessageService.sendTemplateMessage(contentUrl, handlerIds, pubBill.getLong("nominatebill.id"),
                    "cadm_publicity", "cadm_stop", pubBillId);
            terminateSuccessActivityBills.add(pubBill);
        }
        // One batch update writes every queried bill, including the skipped ones, which carry no
        // changes.
        publicityBillRepository.update(pubBills);
        return terminateSuccessActivityBills;
    }

    @Override
    public DynamicObject queryActHandlerByNominateId(Long nominateId) {
        QFilter nominateQFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter notDelFilter = new QFilter("pubstatus", "!=", PublicityStatusEnum.DEL.getPubStatus());
        return publicityBillRepository.queryOne("handler", new QFilter[]{ nominateQFilter, notDelFilter });
    }

    public void update(DynamicObject[] pubBills) {
        publicityBillRepository.updateDatas(pubBills);
    }

    public DynamicObject queryOriginalOneById(String selectProperties, Object pkId) {
        return publicityBillRepository.queryOriginalOne(selectProperties, pkId);
    }

    public DynamicObject[] queryByPubStatus(String selectProperties, String pubStatus) {
        return publicityBillRepository.query(selectProperties, new QFilter[]{ new QFilter("pubstatus", "=", pubStatus) });
    }

    public DynamicObject[] queryPublicityBillById(String selectProperties, List<Object> pkIds) {
        return publicityBillRepository.query(selectProperties, new QFilter[]{ new QFilter("id", "in", pkIds) });
    }

    /**
     * 根据公示批次号查询公示单
     */
    public DynamicObject[] queryByPubBatchNum(String selectProperties, String pubBatchNum) {
        return publicityBillRepository.query(selectProperties, new QFilter[]{ new QFilter("pubbatchnum", "=", pubBatchNum) });
    }

    /**
     * 单张公示：按给定状态保存页面上的公示单，公示批次号与文件编号按编码规则生成
     */
    public void updatePublicityBillByStatus(DynamicObject pubBill, String pubStatus) {
        // Each call draws a fresh batch number and file number from the code rules of
        // cadm_publicity and cadm_publicitybasebill for the current org. The caller picks the
        // status; no canBePublicity check is made here.
        String orgId = String.valueOf(RequestContext.get().getOrgId());
        pubBill.set("pubbatchnum", CodeRuleServiceHelper.getNumber("cadm_publicity", pubBill, orgId));
        pubBill.set("pubfilenum", CodeRuleServiceHelper.getNumber("cadm_publicitybasebill", pubBill, orgId));
        pubBill.set("pubstatus", pubStatus);
        // subhandler takes the current user's number, while modifier takes the user id.
        pubBill.set("subhandler", UserServiceHelper.getCurrentUser("number"));
        pubBill.set("modifier", RequestContext.get().getCurrUserId());
        pubBill.set("modifytime", new Date());
        publicityBillRepository.saveOne(pubBill);
    }

    /**
     * 批量公示：公示窗口返回的公示信息写入所选单据，状态按公示起止日期确定；一批单据按编码规则生成一对公示批次号与文件编号
     *
     * @return 不能公示（非待（重新）公示）的单据编号
     */
    public Set<String> doPublicAfterConfirmOp(Map<String, Object> infoMap, List<Long> pkIds) {
        // Insertion order keeps failed bill numbers in the order the query returned them, with
        // duplicates collapsed.
        Set<String> failedBillNos = new LinkedHashSet<>();
        DynamicObject[] pubBills = publicityBillRepository.query("id,billno,pubstatus,pubstartdate,pubenddate,pubfile,pubinstruction,"
                + "pubbatchnum,pubfilenum,subhandler,modifier,modifytime", new QFilter[]{ new QFilter("id", "in", pkIds) });
        Date startDate = (Date) infoMap.get("pubstartdate");
        Date endDate = (Date) infoMap.get("pubenddate");
        // Today is truncated to the day, so the comparisons below are by date and not by time.
        Date today = HRDateTimeUtils.truncateDate(new Date());
        // The status follows the period against today. With a period from the 10th to the 20th,
        // publishing on the 5th gives awaiting the period ("2"), on the 15th in publicity ("3"),
        // and on the 25th awaiting the result ("4").
        String pubStatus = PublicityStatusEnum.IN_PUBLIC.getPubStatus();
        if (HRDateTimeUtils.dayBefore(today, startDate)) {
            pubStatus = PublicityStatusEnum.BE_EFFECTIVE.getPubStatus();
        } else if (HRDateTimeUtils.dayAfter(today, endDate)) {
            pubStatus = PublicityStatusEnum.BE_SUBMIT.getPubStatus();
        }
        String orgId = String.valueOf(RequestContext.get().getOrgId());
        String pubBatchNum = null;
        String pubFileNum = null;
        List<DynamicObject> toUpdate = new ArrayList<>(pubBills.length);
        for (DynamicObject pubBill : pubBills) {
            // Only bills awaiting (re)publicity take the new information; the rest are reported by
            // bill number and not written.
            if (!PublicityStatusEnum.canBePublicity(pubBill.getString("pubstatus"))) {
                failedBillNos.add(pubBill.getString("billno"));
                continue;
            }
            pubBill.set("pubstartdate", startDate);
            pubBill.set("pubenddate", endDate);
            pubBill.set("pubfile", infoMap.get("pubfile"));
            pubBill.set("pubinstruction", infoMap.get("pubinstruction"));
            // The whole batch shares one batch number and one file number, drawn from the code
            // rules only for the first publishable bill; if no bill is publishable, none is drawn
            // and an empty array is updated.
            if (pubBatchNum == null) {
                pubBatchNum = CodeRuleServiceHelper.getNumber("cadm_publicity", pubBill, orgId);
                pubFileNum = CodeRuleServiceHelper.getNumber("cadm_publicitybasebill", pubBill, orgId);
            }
            pubBill.set("pubbatchnum", pubBatchNum);
            pubBill.set("pubfilenum", pubFileNum);
            pubBill.set("pubstatus", pubStatus);
            pubBill.set("subhandler", UserServiceHelper.getCurrentUser("number"));
            pubBill.set("modifier", RequestContext.get().getCurrUserId());
            pubBill.set("modifytime", new Date());
            toUpdate.add(pubBill);
        }
        // Only the publishable bills are written.
        publicityBillRepository.update(toUpdate.toArray(new DynamicObject[0]));
        return failedBillNos;
    }

    /**
     * 根据任免申请单查询未删除的公示单
     */
    public DynamicObject queryPublicityBillByAppointId(String selectProperties, Long appointId) {
        QFilter nominateQFilter = new QFilter("nominatebill", "=", appointId);
        QFilter notDelFilter = new QFilter("pubstatus", "!=", PublicityStatusEnum.DEL.getPubStatus());
        return publicityBillRepository.queryOne(selectProperties, new QFilter[]{ nominateQFilter, notDelFilter });
    }
}
