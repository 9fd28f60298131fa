/*
 * Manages the appointment audit bills of cadm_appointaudit, each linked to a nominate bill and a
 * matched activity, and serves as the audit version of IActivityBillCommonService. Submitting a
 * nominate bill creates or resets a bill to NOT_TRIGGER. initByAuditScheme then fills it with
 * items from the current audit scheme. Triggering moves it to TO_BE_AUDIT with a workflow
 * instance. Rejecting or reverting returns it to NOT_TRIGGER, and withdrawal or termination sets
 * it to DEL or TERMINATED. Most lookups exclude DEL bills, so those queries never find a deleted
 * bill again. Handlers are written and read through ActivityBillCommonDomainService.
 */
package kd.tdc.cadm.bussiness.domain.appointaudit.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.tdc.cadm.bussiness.domain.appointaudit.entityservice.AuditSchemeEntityService;
import kd.tdc.cadm.bussiness.domain.appointaudit.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.IActivityBillCommonService;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

public class AppointAuditDomainService implements IActivityBillCommonService {
    private final static Log LOG = LogFactory.getLog(AppointAuditDomainService.class);
    /**
     * Repository for cadm_appointaudit, shared by every method in this class.
     */
    private static final HRBaseServiceHelper appointAuditRepository = new HRBaseServiceHelper("cadm_appointaudit");
    private final static ActivityBillCommonDomainService billCommonDomainService = ServiceFactory.getService(ActivityBillCommonDomainService.class);
    private final static AuditSchemeEntityService auditSchemeEntityService = ServiceFactory.getService(AuditSchemeEntityService.class);

    @Override
    public DynamicObject initAfterSubmitNominateBill(DynamicObject nominateBill, long matchActivityId, List<Long> handlers) {
        long nominateId = nominateBill.getLong("id");
        QFilter nominateFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter matchActvFilter = new QFilter("matchactv", "=", matchActivityId);
        QFilter nonDelFilter = new QFilter("appoauditstatus", "!=", AppointAuditStatusEnum.DEL.getNumber());
        LOG.info("init# query appointaudit start");
        // An existing non-deleted bill for the same nominate bill and activity is reused, so a
        // resubmit updates that bill instead of adding a second one. A bill in DEL is ignored, and
        // a new empty bill is generated.
        DynamicObject appointAudit = appointAuditRepository.queryOne(
                "appoauditstatus,nominatebill,matchactv,billno,createtime,org,creator,person,handler,handleridtxt,auditscheme,auditentry.audititem",
                new QFilter[]{nominateFilter, matchActvFilter, nonDelFilter}
        );
        if (Objects.isNull(appointAudit)) {
            appointAudit = appointAuditRepository.generateEmptyDynamicObject();
        }
        // Whether reused or new, the bill is reset to NOT_TRIGGER and its creation and nominate
        // fields are overwritten. auditscheme and auditentry are loaded but left as they are.
        appointAudit.set("appoauditstatus", AppointAuditStatusEnum.NOT_TRIGGER.getNumber());
        appointAudit.set("nominatebill",nominateId);
        appointAudit.set("matchactv",matchActivityId);
        appointAudit.set("billno",nominateBill.getString("billno"));
        appointAudit.set("createtime",new Date());
        appointAudit.set("org", nominateBill.getLong("org.id"));
        appointAudit.set("creator", RequestContext.get().getCurrUserId());
        appointAudit.set("person", nominateBill.getLong("person.id"));
        // Handlers are set through the common service before the single save, so the save stores
        // them together with the fields above.
        billCommonDomainService.setActivityBillHandler(appointAudit, handlers);
        appointAuditRepository.save(new DynamicObject[]{appointAudit});
        LOG.info("init# save appointAudit end");
        return appointAudit;
    }


    /**
     * appointAudit must be loaded with auditentry. auditSchemeId is queried as the scheme's boid
     * with the flag "1", so only the current version of the scheme is used.
     */
    public void initByAuditScheme(DynamicObject appointAudit, Long auditSchemeId) {
        DynamicObject auditScheme = auditSchemeEntityService.queryAuditScheme(
                "number,sourcevid,audititementry.audititem", auditSchemeId, String.valueOf('1')
        );
        // When no current version is found, only an error is logged; the bill is neither changed
        // nor saved.
        if (HRObjectUtils.isEmpty(auditScheme)) {
            LOG.error("initByAuditScheme error, auditScheme is empty, auditSchemeId is {}, billno {}",
                    auditSchemeId, appointAudit.getString("billno"));
            return;
        }
        // Both the scheme field and each audit item row store a sourcevid value, not the id of the
        // loaded version.
        appointAudit.set("auditscheme", auditScheme.getLong("sourcevid"));
        DynamicObjectCollection auditEntry = appointAudit.getDynamicObjectCollection("auditentry");
        // Clearing first means a scheme with 3 items always leaves exactly 3 rows, whatever items
        // the bill held before.
        auditEntry.clear();
        DynamicObjectCollection auditItems = auditScheme.getDynamicObjectCollection("audititementry");
        for (DynamicObject auditItem : auditItems) {
            DynamicObject item = auditEntry.addNew();
            item.set("audititem", auditItem.getLong("audititem.sourcevid"));
        }
        appointAuditRepository.updateDataOne(appointAudit);
    }

    @Override
    public DynamicObject triggerBill(Long nominateId, Long activityId, Long instanceId, List<Long> approverIds) {
        // Finds the non-deleted bill for this nominate bill and activity. If there is none, the
        // method logs and returns null without saving.
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter actvIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDelFilter = new QFilter("appoauditstatus", "!=", AppointAuditStatusEnum.DEL.getNumber());
        LOG.info("trigger# query appointaudit start");
        DynamicObject appointAudit = appointAuditRepository.queryOne("billno,billstatus,auditstatus,appoauditstatus,createtime,handler,handleridtxt,instanceid",
                new QFilter[]{nominateIdFilter, actvIdFilter, notDelFilter});
        LOG.info("trigger# query appointaudit end");
        if (Objects.isNull(appointAudit)) {
            LOG.error("trigger# non appointaudit to be trigger,  nominateId is {0}, activityId is {1}", nominateId, activityId);
            return null;
        }
        // billstatus and auditstatus are both set to "A", and appoauditstatus becomes TO_BE_AUDIT.
        // That is the only status accepted by judgeEnableUnSubmit, canBeRejected and
        // fireTerminateActivity.
        appointAudit.set("auditstatus", "A");
        appointAudit.set("billstatus", "A");
        // The approvers replace the handlers, createtime is reset to the trigger time, and
        // instanceid records the workflow instance.
        billCommonDomainService.setActivityBillHandler(appointAudit, approverIds);
        appointAudit.set("appoauditstatus", AppointAuditStatusEnum.TO_BE_AUDIT.getNumber());
        appointAudit.set("createtime", new Date());
        appointAudit.set("instanceid", instanceId);
        appointAuditRepository.save(new DynamicObject[]{appointAudit});
        LOG.info("trigger# save appointAudit end");
        return appointAudit;
    }

    @Override
    public DynamicObject updatedToNotTrigger(Long nominateId) {
        // Unlike triggerBill, this lookup is not limited to one activity; it matches any
        // non-deleted bill of the nominate bill.
        QFilter[] filters = new QFilter[]{
                new QFilter("nominatebill", "=", nominateId),
                new QFilter("appoauditstatus", "!=", AppointAuditStatusEnum.DEL.getNumber())
        };
        // Returns null and saves nothing when no non-deleted bill exists for the nominate bill.
        DynamicObject nextBill = appointAuditRepository.queryOne("appoauditstatus, handleridtxt, id", filters);
        // If no non-deleted bill is found, the method saves nothing and returns null.
        if (!HRObjectUtils.isEmpty(nextBill)) {
            nextBill.set("appoauditstatus", AppointAuditStatusEnum.NOT_TRIGGER.getNumber());
            appointAuditRepository.saveOne(nextBill);
        }
        return nextBill;
    }

    @Override
    public Tuple<Boolean, String> judgeEnableUnSubmit(Long nominateId) {
        QFilter[] filters = new QFilter[]{
                new QFilter("nominatebill", "=", nominateId),
                new QFilter("appoauditstatus", "!=", AppointAuditStatusEnum.DEL.getNumber())
        };
        // Loads only id and status, read-only. A missing bill gives status "", which never equals
        // "1".
        DynamicObject nextBill = appointAuditRepository.queryOriginalOne("id,appoauditstatus", filters);
        String status = HRObjectUtils.isEmpty(nextBill) ? "" : nextBill.getString("appoauditstatus");
        // Example: status "2" (COMPLETE) returns FALSE with the translated message, and status "1"
        // returns TRUE with an empty message.
        if (!HRStringUtils.equals(status, AppointAuditStatusEnum.TO_BE_AUDIT.getNumber())) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("只可撤销待审查状态的单据", "AppointAuditDomainService_0",
                    "tdc-cadm-business", new Object[0]));
        }
        return Tuple.create(Boolean.TRUE, "");
    }

    /**
     * Every given bill is set to NOT_TRIGGER without any check of its current status.
     */
    public void rejectBill(DynamicObject[] auditBills) {
        Arrays.stream(auditBills).forEach(
                auditBill -> auditBill.set("appoauditstatus", AppointAuditStatusEnum.NOT_TRIGGER.getNumber())
        );
        // All bills are saved in one update call.
        appointAuditRepository.update(auditBills);
    }

    public DynamicObject[] queryAuditBillById(String selectProperties, List<Object> pkIds) {
        // No DEL filter is applied here, so deleted bills are returned as well.
        QFilter idFilter = new QFilter("id", "in", pkIds);
        return appointAuditRepository.query(selectProperties, new QFilter[]{idFilter});
    }

    public DynamicObject queryOne(String selectProperties, Object pkId) {
        return appointAuditRepository.queryOne(selectProperties, pkId);
    }

    /**
     * 撤销提名后将已触发的审查单置为已删除
     */
    @Override
    public Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(Long nominateId, Long activityId) {
        // Looks for the non-deleted bill of this nominate bill and activity. If there is none, the
        // result is (null, FALSE).
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter matchActvIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDelFilter = new QFilter("appoauditstatus", "!=", AppointAuditStatusEnum.DEL.getNumber());
        DynamicObject appointAudit = appointAuditRepository.queryOne("billno,appoauditstatus,instanceid,handleridtxt",
                new QFilter[]{nominateIdFilter, matchActvIdFilter, notDelFilter});
        Boolean needSendMsg = Boolean.FALSE;
        // A bill still in NOT_TRIGGER is left unchanged and needs no message. Any other status,
        // including COMPLETE or TERMINATED, is changed to DEL and returned with TRUE.
        if (appointAudit != null && !AppointAuditStatusEnum.NOT_TRIGGER.getNumber().equals(appointAudit.getString("appoauditstatus"))) {
            needSendMsg = Boolean.TRUE;
            appointAudit.set("appoauditstatus", AppointAuditStatusEnum.DEL.getNumber());
            appointAuditRepository.updateDataOne(appointAudit);
        }
        return Tuple.create(appointAudit, needSendMsg);
    }

    /**
     * 批量终止审查活动 入参为提名单ids
     * @param appointBillIds 提名单ids
     * @return 审查活动成功终止的审查活动单集合
     */
    @Override
    public List<DynamicObject> fireTerminateActivity(List<Long> appointBillIds) {
        List<DynamicObject> terminateSuccessActivityBills = new ArrayList<>(10);
        // Bills are selected by nominate bill only, with no DEL filter. The status check below
        // skips DEL bills anyway.
        QFilter nominateIdQFilters = new QFilter("nominatebill", "in", appointBillIds);
        DynamicObject[] auditBills = appointAuditRepository.query(
                "id,billstatus,auditstatus,appoauditstatus,modifier,modifytime,nominatebill,handleridtxt,instanceid",
                new QFilter[]{nominateIdQFilters}
        );
        // TO_BE_AUDIT is the only status that can be terminated. Bills in any other status are
        // left unchanged and are not returned.
        List<String> canTerminatedStatusList = Lists.newArrayList(AppointAuditStatusEnum.TO_BE_AUDIT.getNumber());
        if (!HRArrayUtils.isEmpty(auditBills)) {
            Date date = new Date();
            long currUserId = RequestContext.get().getCurrUserId();
            Arrays.stream(auditBills).forEach(auditBill -> {
                String auditStatus = auditBill.getString("appoauditstatus");
                if (!canTerminatedStatusList.contains(auditStatus)) {
                    return;
                }
                // billstatus and auditstatus become "F", and appoauditstatus becomes TERMINATED,
                // stamped with the current time and user.
                auditBill.set("billstatus", "F");
                auditBill.set("auditstatus", "F");
                auditBill.set("appoauditstatus", AppointAuditStatusEnum.TERMINATED.getNumber());
                auditBill.set("modifytime", date);
                auditBill.set("modifier", currUserId);
                // 发送消息
                Long auditBillId = auditBill.getLong("id");
                // If there are no handler ids, this return skips the message and the returned
                // list. The status has already been changed, though, so the update below still
                // saves it.
                List<Long> handlerIds = billCommonDomainService.getActivityHandlerIds(auditBill, "handleridtxt");
                if (CollectionUtils.isEmpty(handlerIds)) {
                    return;
                }
                // The message links to the cadm_appointaudit form for this bill and uses the
                // "cadm_stop" template, keyed by the bill's nominate bill.
                String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(),
                        "cadm_appointaudit").setParameter("formPkId", String.valueOf(auditBillId)).builder();
                BosMessageService.sendTemplateMessage(contentUrl, handlerIds, auditBill.getLong("nominatebill.id"),
                        "cadm_appointaudit", "cadm_stop", auditBillId);
                // The returned list holds only bills that were terminated and whose handlers were
                // sent a message.
                terminateSuccessActivityBills.add(auditBill);
            });
            // The whole array is saved in one call, including skipped bills whose fields were not
            // changed.
            appointAuditRepository.update(auditBills);
        }
        return terminateSuccessActivityBills;
    }

    @Override
    public DynamicObject queryActHandlerByNominateId(Long nominateId) {
        // Matches the non-deleted bill of the nominate bill for any activity, and loads only its
        // handler field.
        QFilter nominateQFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter notDelFilter = new QFilter("appoauditstatus", "!=", AppointAuditStatusEnum.DEL.getNumber());
         return appointAuditRepository.queryOne("handler", new QFilter[]{nominateQFilter, notDelFilter});
    }
}
