/*
 * Withdraws appointment publicity bills. The operation loads the status, withdraw reason and
 * modifier fields, runs the bill status and withdraw validators, and lets an option flag cancel
 * the operation before the transaction. Inside the transaction each bill is stamped with the
 * modifier and time, set to re-publicised, and given the withdraw reason from the options. In the
 * end-of-transaction step, after these changes, a non-empty batch is handed to the publicity
 * application service's withdrawPublicityBill.
 */
package kd.tdc.cadm.opplugin.web.publicity;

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
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.opplugin.validator.appoint.ActBillStatusCheckValidator;
import kd.tdc.cadm.opplugin.validator.publicity.PublicityWithdrawValidator;

/**
 * @description 任免审批表撤回
 */
public class PublicityWithdrawOp extends HRDataBaseOp {
    /**
     * Looked up once when the class loads and shared by every instance.
     */
    private static final PublicityBillApplicationService publicityApplicationService =
            ServiceFactory.getService(PublicityBillApplicationService.class);

    /**
     * 准备字段，将流程相关的字段保存
     *
     * @param e the e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Loaded so the begin step can write the status, reason and modifier on each bill.
        fieldKeys.add("pubstatus");
        fieldKeys.add("withdrawreason");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // 单据状态校验
        args.addValidator(new ActBillStatusCheckValidator());
        args.addValidator(new PublicityWithdrawValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 根据前端标记，确定操作是否继续执行
        OperateOption option = this.getOption();
        // The flag is read with a null default, so a missing variable leaves the operation
        // running; only the exact string "1" cancels it.
        String isOpCancel = option.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            // 终止操作执行
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final Date currDate = new Date();
        // Time and user are captured once, so every bill in the batch gets the same modify stamp.
        final long currUserId = RequestContext.get().getCurrUserId();
        // 获取撤回原因
        String withdrawReason = this.getOption().getVariableValue("textedittitle");
        // 标准操作
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("modifytime", currDate);
            dataEntity.set("modifier", currUserId);
            // 状态置为重新公示
            dataEntity.set("pubstatus", PublicityStatusEnum.RE_PUBLICIZED.getPubStatus());
            // 撤回原因
            dataEntity.set("withdrawreason", withdrawReason);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 撤回公示单据
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            // The service receives bills that already carry the re-publicised status and the
            // withdraw reason set in the begin step.
            publicityApplicationService.withdrawPublicityBill(dataEntities);
        }
    }
}
