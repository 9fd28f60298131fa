/*
 * Lets an appointment bill be withdrawn only while its appointstatus equals the in-progress
 * appointment value; any other status adds a fatal error to that bill.
 */
package kd.tdc.cadm.opplugin.validator.appoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;

public class AppointUnSubmitCommonValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject appointBill = dataEntity.getDataEntity();
            String appointStatus = appointBill.getString("appointstatus");
            // The check uses the status carried by the submitted entity. Errors are added per bill
            // without leaving the loop, so the other bills in the batch are still validated.
            if (!appointStatus.equals(AppointStatusEnum.ING_APPOINT.getVal())) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("只可撤销任免流程中且未开始处理活动的单据", "AppointUnSubmitCommonValidator_0", "tdc-cadm-opplugin", new Object[0]));
            }
        }
    }
}
