/*
 * Lets an appointment audit bill be saved only while its stored audit status equals the
 * to-be-audited number. If the status differs or the bill is not found, a fatal status-changed
 * error is added.
 */
package kd.tdc.cadm.opplugin.validator.appointaudit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.AuditBillApplicationService;
import kd.tdc.cadm.bussiness.domain.appointaudit.enums.AppointAuditStatusEnum;

public class AppointAuditSaveValidator extends HRDataBaseValidator {

    private static final AuditBillApplicationService auditBillApplicationService = ServiceFactory.getService(AuditBillApplicationService.class);

    @Override
    public void validate() {
        super.validate();

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // Reads one bill per submitted entity, so a batch of n bills makes n queries, unlike
            // the batched lookups in the other status validators.
            DynamicObject bill = auditBillApplicationService.queryOne("appoauditstatus", dataEntity.getBillPkId());
            if (bill == null || !AppointAuditStatusEnum.TO_BE_AUDIT.getNumber().equals(bill.getString("appoauditstatus"))) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("单据状态已改变，请手动刷新页面。", "AppointAuditSaveValidator_1", "tdc-cadm-opplugin", new Object[0]));
            }
        }
    }
}
