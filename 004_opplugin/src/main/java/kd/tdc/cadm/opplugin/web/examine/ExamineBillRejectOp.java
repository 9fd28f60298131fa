/*
 * Rejects an examination bill back to the previous bill. It loads the status, workflow instance
 * and modifier fields and checks the bill with two validators. A caller can cancel the operation
 * through the isopcancel option. Inside the transaction it stamps the modifier and modify time,
 * and afterwards it passes the bills and the entered opinion to rejectToPreviousBill.
 */
package kd.tdc.cadm.opplugin.web.examine;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.opplugin.validator.appoint.ActBillStatusCheckValidator;
import kd.tdc.cadm.opplugin.validator.examine.ExamineBillRejectValidator;

public class ExamineBillRejectOp extends HRDataBaseOp {

    private static final ExamineBillApplicationService examineBillApplicationService = ServiceFactory.getService(ExamineBillApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        // modifier and modifytime are loaded so that the values written in
        // beginOperationTransaction belong to the loaded bill.
        fieldKeys.add("examinestatus");
        fieldKeys.add("instanceid");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ActBillStatusCheckValidator());
        e.addValidator(new ExamineBillRejectValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        OperateOption option = this.getOption();
        // Only the exact string "1" cancels; when the option is absent the default null is
        // returned and the operation goes on.
        String isOpCancel = option.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Date currDate = new Date();
        // The date and user are read once, so every rejected bill in the batch gets the same
        // modifier and modifytime.
        long currUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("modifytime", currDate);
            dataEntity.set("modifier", currUserId);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // When there are no bills the service is not called. Otherwise the opinion text is read
        // from the textedittitle option and goes to the service together with all the bills.
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            String opinion = getOption().getVariableValue("textedittitle");
            examineBillApplicationService.rejectToPreviousBill(dataEntities, opinion);
        }
    }
}
