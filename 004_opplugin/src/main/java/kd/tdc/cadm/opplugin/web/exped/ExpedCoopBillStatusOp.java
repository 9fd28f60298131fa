/*
 * Status-change operation for an expedite cooperation bill; it registers the same cooperation
 * status validator as the save plugin and otherwise keeps the base behaviour.
 */
package kd.tdc.cadm.opplugin.web.exped;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.opplugin.validator.exped.ExpedCoopBillStatusValidator;

/**
 * @className ExpedCoopBillStatusOp
 * @description 加急协作状态变更操作插件
 */
public class ExpedCoopBillStatusOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExpedCoopBillStatusValidator());
    }
}
