/*
 * Saves nominate bills: it registers the save validator, then inside the transaction puts every
 * bill back to waiting for appointment and normalises its nominate status, so the stored record
 * carries these values.
 */
package kd.tdc.cadm.opplugin.web.nominate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;
import kd.tdc.cadm.opplugin.validator.nominate.NominateSaveValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 提名-保存
 */
public class NominateSaveOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new NominateSaveValidator());

    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Set unconditionally, so every save returns the appoint status to WAIT_APPOINT
            // whatever it was before.
            dataEntity.set("appointstatus", AppointStatusEnum.WAIT_APPOINT.getVal());
            String nominateStatus = dataEntity.getString("nominatestatus");
            // A waiting or resubmitted nominate status is kept and any other value is reset to
            // waiting; e.g. a bill at SUCCESS_NOMINATE saved again goes back to WAIT_NOMINATE,
            // while one at RESUBMIT_NOMINATE keeps its resubmit marker.
            if (!StringUtils.equalsAny(nominateStatus, NominateStatusEnum.WAIT_NOMINATE.getVal(),
                NominateStatusEnum.RESUBMIT_NOMINATE.getVal())) {
                dataEntity.set("nominatestatus", NominateStatusEnum.WAIT_NOMINATE.getVal());
            }
        }
    }
}
