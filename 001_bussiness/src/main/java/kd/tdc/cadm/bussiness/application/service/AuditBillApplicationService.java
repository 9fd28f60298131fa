/*
 * Coordinates audit bills between the workflow engine and the appointment-audit domain. Lookups go
 * straight to the shared domain service. Rejection first rejects each bill's workflow task and
 * then marks the bills rejected.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.domain.appointaudit.service.AppointAuditDomainService;

public class AuditBillApplicationService {

    private static final AppointAuditDomainService auditDomainService = ServiceFactory.getService(AppointAuditDomainService.class);

    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    public void rejectToPreviousBill(DynamicObject[] auditBills, String opinion) {
        // One workflow instance id is taken per bill, in array order. Task rejection runs before
        // the domain update, so if it throws, the bills are left untouched.
        List<Long> insIds = Arrays.stream(auditBills).map(item -> item.getLong("instanceid")).collect(Collectors.toList());
        ACTV_SERVICE.batchRejectTask(insIds, opinion);
        auditDomainService.rejectBill(auditBills);
    }

    public DynamicObject[] queryAuditBillById(String selectProperties, List<Object> pkIds) {
        return auditDomainService.queryAuditBillById(selectProperties, pkIds);
    }

    public DynamicObject queryOne(String selectProperties, Object pkId) {
        return auditDomainService.queryOne(selectProperties, pkId);
    }
}
