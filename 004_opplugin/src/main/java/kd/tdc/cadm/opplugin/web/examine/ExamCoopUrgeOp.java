/*
 * Sends an urge for one examination cooperation record once ExamCoopUrgeValidator passes. The
 * record id comes from the operation option, not from the selected data entities.
 */
package kd.tdc.cadm.opplugin.web.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamCoopBillApplicationService;
import kd.tdc.cadm.opplugin.validator.examine.ExamCoopUrgeValidator;

/**
 * @Descrption 考察单位的催办
 */
public class ExamCoopUrgeOp extends HRDataBaseOp {

    private static final ExamCoopBillApplicationService examCoopBillApplicationService = ServiceFactory.getService(ExamCoopBillApplicationService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new ExamCoopUrgeValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // The "id" option must hold a decimal long; a missing or non-numeric value makes
        // Long.valueOf throw NumberFormatException, and the urge is not sent.
        Long examCoopId = Long.valueOf(getOption().getVariableValue("id"));
        examCoopBillApplicationService.urge(examCoopId);
    }
}
