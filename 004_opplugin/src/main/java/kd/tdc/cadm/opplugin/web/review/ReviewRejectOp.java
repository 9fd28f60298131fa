/*
 * Rejects review bills. The plugin loads the status, instance and modifier fields and registers
 * the common and the reject validators. The option "isopcancel" set to "1" aborts the run. Inside
 * the transaction, each bill's modify time and modifier are stamped and its review status is reset
 * to NOT_TRIGGER. After the transaction step, all bills and the opinion from the option
 * "textedittitle" are passed in one call to the review service, which returns them to the previous
 * bill.
 */
package kd.tdc.cadm.opplugin.web.review;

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
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.opplugin.validator.appoint.ActBillStatusCheckValidator;
import kd.tdc.cadm.opplugin.validator.review.ReviewRejectValidator;

/**
 * @description 复核单驳回
 */
public class ReviewRejectOp extends HRDataBaseOp {

    /**
     * A single static service instance is shared by every run.
     */
    private final static ReviewBillApplicationService reviewApplicationService =
        ServiceFactory.getService(ReviewBillApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The review status and modify fields are loaded because the transaction hook overwrites
        // them. The instance id is also loaded with the bills.
        fieldKeys.add("reviewstatus");
        fieldKeys.add("instanceid");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new ActBillStatusCheckValidator());
        args.addValidator(new ReviewRejectValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        final OperateOption option = this.getOption();
        final String isOpCancel = option.getVariableValue("isopcancel", null);
        // Only the exact string "1" cancels. A null default means an absent option does not cancel
        // the run.
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // One time value and one user id are applied to every bill in the batch.
        final Date currDate = new Date();
        final long currUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("modifytime", currDate);
            dataEntity.set("modifier", currUserId);
            dataEntity.set("reviewstatus", ReviewStatusEnum.NOT_TRIGGER.getReviewStatus());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The service is skipped when there are no entities.
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            // The opinion has no default and can be null when the caller did not set it.
            String rejectOpinion = this.getOption().getVariableValue("textedittitle");
            reviewApplicationService.rejectToPreviousBill(dataEntities, rejectOpinion);
        }
    }

}
