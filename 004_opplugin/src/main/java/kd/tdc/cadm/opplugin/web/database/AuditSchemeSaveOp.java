/*
 * Adds AuditSchemeSaveValidator after the base validators for audit scheme saves, leaving the save
 * itself to the base operation.
 */
package kd.tdc.cadm.opplugin.web.database;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.opplugin.validator.database.AuditSchemeSaveValidator;

public class AuditSchemeSaveOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AuditSchemeSaveValidator());
    }
}
