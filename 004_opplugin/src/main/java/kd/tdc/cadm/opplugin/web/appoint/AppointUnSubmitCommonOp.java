/*
 * Withdraws submitted appointment bills. After the status and unsubmit validators pass, the
 * transaction hook puts each bill back to the waiting appoint and nominate statuses, with
 * billstatus G and auditstatus A. After the transaction, the nominate application service runs its
 * batch unsubmit step on the same bills. Setting isopcancel to "1" in the operation options
 * cancels the run before the transaction.
 */
package kd.tdc.cadm.opplugin.web.appoint;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;
import kd.tdc.cadm.opplugin.validator.appoint.AppointUnSubmitCommonValidator;
import kd.tdc.cadm.opplugin.validator.appoint.BillStatusCheckValidator;

public class AppointUnSubmitCommonOp extends HRDataBaseOp  {

    /**
     * Looked up once when the class loads and shared by all instances; only the after-transaction
     * step uses it.
     */
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
        List<String> fieldKeys = preparePropertysEventArgs.getFieldKeys();
        // No hook in this class reads actvplanhis. It is loaded so that it is present on the
        // entities seen by the validators and by batchUnSubmitAppointBill.
        fieldKeys.addAll(Lists.newArrayList("actvplanhis","appointstatus","nominatestatus","billstatus","auditstatus"));
        preparePropertysEventArgs.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // 校验单据状态
        args.addValidator(new BillStatusCheckValidator("appointstatus","nominatestatus"));
        args.addValidator(new AppointUnSubmitCommonValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        OperateOption option = getOption();
        String isOpCancel = option.getVariableValue("isopcancel", null);
        // A missing variable yields null, which does not equal "1", so the withdrawal runs by
        // default.
        if (HRStringUtils.equals(isOpCancel, "1")) {
            // 按操作参数取消执行
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Every bill that reaches this loop gets the same four values, whatever its current
        // status. The validators registered above decide which bills get this far.
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("appointstatus", AppointStatusEnum.WAIT_APPOINT.getVal());
            dataEntity.set("nominatestatus", NominateStatusEnum.WAIT_NOMINATE.getVal());
            dataEntity.set("billstatus","G");
            dataEntity.set("auditstatus","A");
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs after the transaction. The entities passed here already carry the waiting statuses
        // and the G and A values set in beginOperationTransaction.
        nominateApplicationService.batchUnSubmitAppointBill(dataEntities);
    }

}
