/*
 * Rejects appointment approval bills. The activity bill status check and the reject validator run
 * first. The transaction hook then stamps the current user and time as each bill's modifier. After
 * the transaction, the bills and the opinion text from the operation options go to the audit bill
 * service's rejectToPreviousBill. Setting isopcancel to "1" stops the operation before the
 * transaction.
 */
package kd.tdc.cadm.opplugin.web.appointaudit;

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
import kd.tdc.cadm.bussiness.application.service.AuditBillApplicationService;
import kd.tdc.cadm.opplugin.validator.appoint.ActBillStatusCheckValidator;
import kd.tdc.cadm.opplugin.validator.appointaudit.AppointAuditRejectValidator;

/**
 * @description 任免审批单驳回
 */
public class AppointAuditRejectOp extends HRDataBaseOp {

    /**
     * Looked up once when the class loads and shared by all instances.
     */
    private final static AuditBillApplicationService auditBillApplicationService =
            ServiceFactory.getService(AuditBillApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        // appoauditstatus and instanceid are not read in this class; they are loaded for the
        // validators and the reject service. modifier and modifytime are loaded because
        // beginOperationTransaction writes them.
        fieldKeys.add("appoauditstatus");
        fieldKeys.add("instanceid");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Runs before the reject validator, because validators are added in this order.
        args.addValidator(new ActBillStatusCheckValidator());
        //拟任免单据驳回校验
        args.addValidator( new AppointAuditRejectValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        OperateOption option = getOption();
        String isOpCancel = option.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            // 按操作参数取消执行
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Time and user id are taken once, so all bills in one batch get identical modifier and
        // modifytime values.
        Date currDate = new Date();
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
        // Skips the service call when there are no bills to reject.
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            // 获取附言
            String opinion = getOption().getVariableValue("textedittitle");
            auditBillApplicationService.rejectToPreviousBill(dataEntities, opinion);
        }
    }
}
