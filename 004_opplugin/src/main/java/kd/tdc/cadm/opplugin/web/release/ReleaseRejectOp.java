/*
 * Rejects release bills. The plugin loads the status, instance and modifier fields and registers
 * two validators before any work is done. The caller can abort the run by setting the option
 * "isopcancel" to "1". Inside the transaction, each bill's modify time and modifier are stamped
 * and its release status is reset to NOT_TRIGGER. Once the transaction step is over, all bills and
 * the reject opinion from the option "textedittitle" go in one call to the release service, which
 * sends them back to the previous bill.
 */
package kd.tdc.cadm.opplugin.web.release;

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
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;
import kd.tdc.cadm.opplugin.validator.appoint.ActBillStatusCheckValidator;
import kd.tdc.cadm.opplugin.validator.release.ReleaseRejectValidator;

/**
 * @description 发布单驳回
 */
public class ReleaseRejectOp extends HRDataBaseOp {

    /**
     * A single static service instance is fetched once when the class loads and shared by every
     * run of this plugin.
     */
    private final static ReleaseBillApplicationService releaseApplicationService =
        ServiceFactory.getService(ReleaseBillApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // These fields are added to the load list so the later hooks can read and write them on
        // each entity.
        fieldKeys.add("releasestatus");
        fieldKeys.add("instanceid");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Both validators are registered on every run, and each is given the same selected bills.
        args.addValidator(new ActBillStatusCheckValidator());
        args.addValidator(new ReleaseRejectValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        final OperateOption option = this.getOption();
        final String isOpCancel = option.getVariableValue("isopcancel", null);
        // Only the exact string "1" cancels the run. A missing option falls back to null, and the
        // operation then goes ahead.
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The time and user are taken once before the loop, so every bill in the batch gets the
        // same modify time and modifier.
        final Date currDate = new Date();
        final long currUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("modifytime", currDate);
            dataEntity.set("modifier", currUserId);
            // The status is reset in the same transaction that saves the modify stamps, so the
            // three fields are written together.
            dataEntity.set("releasestatus", ReleaseStatusEnum.NOT_TRIGGER.getNum());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // The service is called only when there are entities left to pass on.
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            // The option is read without a default, so the opinion may be null if the caller never
            // set it.
            String rejectOpinion = this.getOption().getVariableValue("textedittitle");
            // This runs in the after-transaction hook, so the status reset above has already been
            // applied when the service starts on the bills.
            releaseApplicationService.rejectToPreviousBill(dataEntities, rejectOpinion);
        }
    }

}
