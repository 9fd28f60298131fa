/*
 * Detects stale exped bills: an existing bill passes only if its submitted expedstatus equals the
 * stored one. New bills are skipped because they have no stored row to compare against.
 */
package kd.tdc.cadm.opplugin.validator.exped;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;

public class ExpedBillStatusValidator extends HRDataBaseValidator {
    private static final ExpedBillApplicationService expedService = ServiceFactory.getService(ExpedBillApplicationService.class);

    public ExpedBillStatusValidator() {
        super();
    }

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            Long billPkId = (Long)dataEntity.getBillPkId();

            // 新增保存时不用校验
            if (HRObjectUtils.isEmpty(billPkId) || billPkId == 0) {
                continue;
            }
            DynamicObject bill = expedService.queryExpedOriOneById("expedstatus", billPkId);
            String expedStatus = bill == null ? null : bill.getString("expedstatus");
            // An existing id with no stored row is also reported as changed rather than skipped.
            if (bill == null || !HRStringUtils.equals(dataEntity.getDataEntity().getString("expedstatus"), expedStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据状态已改变，请手动刷新页面。",
                        "ExpedBillStatusValidator_0", "tdc-cadm-opplugin"));
            }
        }
    }
}
