/*
 * Registers the activity bill status check validator on top of the base HR operation's own
 * validators, so the operation carries out that check before running.
 */
package kd.tdc.cadm.opplugin.web.appoint;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.opplugin.validator.appoint.ActBillStatusCheckValidator;

public class ActBillStatusCheckOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new ActBillStatusCheckValidator());
    }



}
