/*
 * Save operation for an expedite cooperation bill; its only added behaviour is registering the
 * cooperation status validator, so every save first passes that check.
 */
package kd.tdc.cadm.opplugin.web.exped;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.opplugin.validator.exped.ExpedCoopBillStatusValidator;

/**
 * @className ExpedCoopBillSaveOp
 * @description 加急协作单保存操作插件
 */
public class ExpedCoopBillSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExpedCoopBillStatusValidator());
    }
}
