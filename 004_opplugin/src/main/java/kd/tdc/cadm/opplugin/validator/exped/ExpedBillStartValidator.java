/*
 * Stops the start of an exped bill when the expedstatus held in the submitted entity differs from
 * the one stored in the database. A mismatch shows the stored bill has moved on since the page was
 * loaded.
 */
package kd.tdc.cadm.opplugin.validator.exped;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;

public class ExpedBillStartValidator extends HRDataBaseValidator {

    private static final ExpedBillApplicationService expedService = ServiceFactory.getService(ExpedBillApplicationService.class);

    public ExpedBillStartValidator() {
        super();
    }

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // The primary key is cast to Long, so the entity must carry a Long id.
            Long billPkId = (Long)dataEntity.getBillPkId();
            DynamicObject bill = expedService.queryExpedOriOneById("expedstatus,expedplan", billPkId);
            String expedStatus = bill.getString("expedstatus");

            // HRStringUtils.equals compares the two status strings; any difference raises the
            // error, not only particular status values.
            if (!HRStringUtils.equals(dataEntity.getDataEntity().getString("expedstatus"), expedStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString( "单据状态已改变，请手动刷新页面。",
                        "ExpedBillStartValidator_1", "tdc-cadm-opplugin"));
            }
        }
    }
}
