/*
 * Checks each brew bill being unsubmitted by asking BrewBillApplicationService whether it may be
 * revoked, passing the bill key and the action name "revocation". A negative answer becomes a
 * fatal error whose text comes from the tuple the service returns.
 */
package kd.tdc.cadm.opplugin.validator.brew;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;

public class BrewUnSubmitValidator extends HRDataBaseValidator {
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            Long billPkId = (Long) dataEntity.getBillPkId();

            // A null or zero key ends the whole method, so later bills in the batch are not
            // checked.
            if(HRObjectUtils.isEmpty(billPkId) || billPkId == 0L){
                return;
            }
            //是否能够撤销
            Tuple<Boolean, Tuple<String, String>> judgeResult = brewBillApplicationService.judgeEnableRevocation(billPkId, "revocation");
            // item1 carries the verdict and item2.item2 supplies the message text; item2.item1 is
            // not read here.
            if (!judgeResult.item1) {
                this.addFatalErrorMessage(dataEntity, judgeResult.item2.item2);
            }
        }
    }
}
