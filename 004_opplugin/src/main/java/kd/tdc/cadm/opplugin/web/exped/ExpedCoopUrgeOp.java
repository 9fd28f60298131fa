/*
 * Urge operation for an expedite cooperation record. It registers the urge validator and, inside
 * the transaction, sends one urge for a single id taken from the operation option, without
 * iterating the selected entities.
 */
package kd.tdc.cadm.opplugin.web.exped;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedCoopBillApplicationService;
import kd.tdc.cadm.opplugin.validator.exped.ExpedCoopUrgeValidator;

/**
 * @className ExpedCoopUrgeOp
 * @description 加急协作卡点催办操作<br />
 */
public class ExpedCoopUrgeOp extends HRDataBaseOp {

    private static final ExpedCoopBillApplicationService expedCoopService = (ExpedCoopBillApplicationService) ServiceFactory
        .getService(ExpedCoopBillApplicationService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new ExpedCoopUrgeValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        // 催办操作，只关注当前选中行的ID
        Long expedCoopId = Long.valueOf(this.getOption().getVariableValue("id"));
        expedCoopService.urge(expedCoopId);
    }
}
