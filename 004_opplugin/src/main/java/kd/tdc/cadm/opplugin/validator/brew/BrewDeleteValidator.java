/*
 * Blocks deletion of brew bills whose brewstatus equals the BREWOVER number. It checks each bill
 * in the operation on its own, after the base HR validation has run, and lets every other status
 * through, including an empty one.
 */
package kd.tdc.cadm.opplugin.validator.brew;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;

public class BrewDeleteValidator extends HRDataBaseValidator {

    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String brewStatus = bill.getString("brewstatus");
            // The enum number is the receiver of equals, so a null brewstatus does not throw and
            // such a bill is allowed through.
            if(BrewStatusEnum.BREWOVER.getNumber().equals(brewStatus)){
                // A fatal error stops this bill's deletion; the message text is loaded by resource
                // key so that it can be localised.
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("酝酿完成的数据不能删除",
                        "BrewDeleteValidator_0", "tdc-cadm-opplugin", new Object[0]));
            }

        }
    }
}
