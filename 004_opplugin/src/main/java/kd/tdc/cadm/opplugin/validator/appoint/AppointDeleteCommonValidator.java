/*
 * Allows deletion only of appointment bills whose nominatestatus equals the wait-nominate value.
 * Every other bill gets one fatal error.
 */
package kd.tdc.cadm.opplugin.validator.appoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;

public class AppointDeleteCommonValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject appointBill = dataEntity.getDataEntity();
            String nominateStatus = appointBill.getString("nominatestatus");
            // Each bill is judged on its own submitted data and no database read is made, so the
            // status checked is the one the page sent.
            if (!nominateStatus.equals(NominateStatusEnum.WAIT_NOMINATE.getVal())) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("只可删除暂存的单据", "AppointDeleteCommonValidator_0", "tdc-cadm-opplugin", new Object[0]));
            }
        }
    }
}
