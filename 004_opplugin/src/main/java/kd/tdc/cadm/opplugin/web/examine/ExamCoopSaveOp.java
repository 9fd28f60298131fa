/*
 * Save operation for an examination cooperation record that only adds ExamCoopSaveValidator on top
 * of the inherited validators.
 */
package kd.tdc.cadm.opplugin.web.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.opplugin.validator.examine.ExamCoopSaveValidator;

/**
 * @Descrption 考察意见保存
 */
public class ExamCoopSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExamCoopSaveValidator());
    }
}
