/*
 * Configures the save operation for a dismissal appointment bill. It makes the employee and both
 * status fields load with the bill. It then adds a status check over appointstatus and
 * nominatestatus and a dismissal save validator to the inherited validators.
 */
package kd.tdc.cadm.opplugin.web.dismiss;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.opplugin.validator.appoint.BillStatusCheckValidator;
import kd.tdc.cadm.opplugin.validator.dismiss.DismissSaveValidator;

/**
 * @Descrption 离职任免单保存
 */
public class DismissBillSaveOp extends HRDataBaseOp {

    public DismissBillSaveOp() {
        super();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The two status keys are the ones passed to BillStatusCheckValidator below, so they are
        // loaded together with the bill for that check.
        fieldKeys.addAll(Lists.newArrayList("employee","appointstatus","nominatestatus"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BillStatusCheckValidator("appointstatus","nominatestatus"));
        e.addValidator(new DismissSaveValidator());
    }
}
