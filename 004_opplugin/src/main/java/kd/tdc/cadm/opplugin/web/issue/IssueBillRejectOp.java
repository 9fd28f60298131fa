/*
 * Reject operation for an appointment issue bill. Two validators check each bill. The operation is
 * cancelled before its transaction when the option flag isopcancel equals "1". The transaction
 * stamps the modifier and modify time. After the transaction, the bills and the rejection text
 * from option variable textedittitle go to the service, which sends them back to the previous
 * bill. The caller supplies both the cancel flag and the opinion through the operation option.
 */
package kd.tdc.cadm.opplugin.web.issue;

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
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.opplugin.validator.appoint.ActBillStatusCheckValidator;
import kd.tdc.cadm.opplugin.validator.issue.IssueBillRejectValidator;

/**
 * @className IssueBillRejectOp
 * @description 任免发文单驳回
 */
public class IssueBillRejectOp extends HRDataBaseOp {

    private static final IssueBillApplicationService issueBillApplicationService = ServiceFactory.getService(IssueBillApplicationService.class);


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ActBillStatusCheckValidator());
        e.addValidator(new IssueBillRejectValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Unlike the other prepare hooks in this package, the keys are added to the returned list
        // without a setFieldKeys call; modifier and modifytime are the fields written in
        // beginOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("issuestatus");
        fieldKeys.add("instanceid");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption option = getOption();
        // The null default means an absent flag never cancels, and any value other than "1" lets
        // the operation run.
        String isOpCancel = option.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            // 用户选择取消，取消执行
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The date and user id are taken once, so every bill in the batch gets identical modifier
        // and modify time values.
        Date currDate = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("modifytime",currDate);
            dataEntity.set("modifier",currUserId);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 判断选中的数据是否为空
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            // 驳回至上一单据
            String rejectOpinion = getOption().getVariableValue("textedittitle");
            issueBillApplicationService.rejectToPreviousBill(dataEntities,rejectOpinion);
        }
    }
}
