/*
 * Withdraws release bills. The plugin loads the status, reason and modifier fields and registers
 * two validators. A caller can skip the run by setting the option "isopcancel" to "1". Inside the
 * transaction, each bill is stamped with the modify time and user, its release status is set to
 * RE_PUBLICIZED, its bill and audit status codes are both set to "A", and the withdraw reason from
 * the option "textedittitle" is stored on it. At the end of the transaction, all bills are passed
 * in one call to the release service's withdraw logic.
 */
package kd.tdc.cadm.opplugin.web.release;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;
import kd.tdc.cadm.opplugin.validator.appoint.ActBillStatusCheckValidator;
import kd.tdc.cadm.opplugin.validator.release.ReleaseWithdrawValidator;

/**
 * @description 发布单撤回
 */
public class ReleaseWithdrawOp extends HRDataBaseOp {

    /**
     * A single static service instance is shared by every run of this plugin.
     */
    private final static ReleaseBillApplicationService releaseApplicationService =
        ServiceFactory.getService(ReleaseBillApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("releasestatus");
        // The withdraw reason and both status codes are loaded here because the transaction hook
        // overwrites them on each entity.
        fieldKeys.add("withdrawreason");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // The common status validator is registered first, then the withdraw-specific one.
        args.addValidator(new ActBillStatusCheckValidator());
        args.addValidator(new ReleaseWithdrawValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        final OperateOption option = this.getOption();
        final String isOpCancel = option.getVariableValue("isopcancel", null);
        // Only the exact value "1" cancels. A null or any other value lets the withdraw go ahead.
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final Date currDate = new Date();
        final long currUserId = RequestContext.get().getCurrUserId();
        // The reason is read once for the whole batch, so every bill stores the same text. It is
        // null if the option is absent.
        String withdrawReason = this.getOption().getVariableValue("textedittitle");
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("modifytime", currDate);
            dataEntity.set("modifier", currUserId);
            dataEntity.set("releasestatus", ReleaseStatusEnum.RE_PUBLICIZED.getNum());
            // The bill status and audit status are both set to the same code "A" together with the
            // release status change.
            dataEntity.set("billstatus", "A");
            dataEntity.set("auditstatus", "A");
            dataEntity.set("withdrawreason", withdrawReason);
        }
    }

    /**
     * Unlike the reject plugin, the service call sits in the end-of-transaction hook, so it runs
     * as part of the same operation transaction as the field changes above.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The withdraw service is called only when the array holds entities.
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            releaseApplicationService.withdrawReleaseBill(dataEntities);
        }
    }

}
