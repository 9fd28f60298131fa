/*
 * Flags an exped cooperation bill as stale when its submitted coopstatus no longer matches the
 * stored coopstatus, or when no stored row is found for its id. One query per entity reads only
 * the coopstatus field.
 */
package kd.tdc.cadm.opplugin.validator.exped;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedCoopBillApplicationService;

public class ExpedCoopBillStatusValidator extends HRDataBaseValidator {

    /**
     * The service is resolved once at class load and shared by all instances.
     */
    private static final ExpedCoopBillApplicationService expedCoopService = ServiceFactory.getService(ExpedCoopBillApplicationService.class);

    public ExpedCoopBillStatusValidator() {
        super();
    }

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {

            Long billPkId = (Long)dataEntity.getBillPkId();
            DynamicObject bill = expedCoopService.queryExpedCoopBillById("coopstatus", billPkId);
            // The null check comes first so that bill.getString is never called on a missing row.
            if (bill == null || !HRStringUtils.equals(dataEntity.getDataEntity().getString("coopstatus"), bill.getString("coopstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据状态已改变，请手动刷新页面。",
                        "ExpedCoopBillStatusValidator_1", "tdc-cadm-opplugin"));
            }
        }
    }
}
