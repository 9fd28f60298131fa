/*
 * Allows rejection only of appointment audit bills whose stored audit status the status enum
 * accepts as rejectable. Stored statuses are read in one query through the audit bill service and
 * indexed by id. Each submitted bill is then checked against its stored row.
 */
package kd.tdc.cadm.opplugin.validator.appointaudit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.AuditBillApplicationService;
import kd.tdc.cadm.bussiness.domain.appointaudit.enums.AppointAuditStatusEnum;

public class AppointAuditRejectValidator extends HRDataBaseValidator {

    /**
     * The service is obtained once when the class loads and is shared by every instance of this
     * validator.
     */
    private static final AuditBillApplicationService auditBillApplicationService = ServiceFactory.getService(AuditBillApplicationService.class);

    @Override
    public void validate() {
        super.validate();

        // The status is taken from the database rather than the submitted entity, so a bill
        // changed since the page loaded is judged by its current state.
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            List<Object> billPkIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
            DynamicObject[] bills = auditBillApplicationService.queryAuditBillById("id,appoauditstatus", billPkIds);
            Map<Long, DynamicObject> billMap = Arrays.stream(bills).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (v1, v2) -> v1));
            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                DynamicObject bill = billMap.get(dataEntity.getDataEntity().getLong("id"));
                // A bill not found in the query result, for instance one already deleted, fails
                // the same way as one in a non-rejectable status.
                if (bill == null || !AppointAuditStatusEnum.canBeRejected(bill.getString("appoauditstatus"))) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("只可驳回待审查的单据。", "AppointAuditRejectValidator_1", "tdc-cadm-opplugin", new Object[0]));
                }
            }
        }
    }
}
