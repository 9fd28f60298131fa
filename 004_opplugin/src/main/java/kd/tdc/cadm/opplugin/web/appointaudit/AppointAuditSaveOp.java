/*
 * Adds the appointment audit save validator on top of the base operation's validators; no other
 * hook is overridden.
 */
package kd.tdc.cadm.opplugin.web.appointaudit;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.opplugin.validator.appointaudit.AppointAuditSaveValidator;

public class AppointAuditSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppointAuditSaveValidator());
    }

}
