/*
 * Makes a publicity submit require a publicity result, but only for bills that already have a
 * stored primary key.
 */
package kd.tdc.cadm.opplugin.validator.publicity;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * description: 公示提交操作校验器
 *
 */
public class PublicitySubmitValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            Long billPkId = (Long) dataEntity.getBillPkId();
            // A bill with a null or zero key, such as a new unsaved one, skips the check. A saved
            // bill whose pubresult is empty under HRStringUtils gets the "please fill in the
            // result" error.
            if (!HRObjectUtils.isEmpty(billPkId) && billPkId != 0L
                    && HRStringUtils.isEmpty((String) dataEntity.getValue("pubresult"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写公示结果。",
                        "PublicitySubmitValidator_0", "tdc-cadm-opplugin"));
            }
        }
    }
}
