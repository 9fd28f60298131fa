/*
 * Terminates appointment bills. After the status and terminate validators pass, the transaction
 * hook marks each bill as terminated and stamps who ended it and when. It also stores an optional
 * termination opinion from the operation options and saves the bills through the nominate
 * application service. After the transaction, the same service runs its batch terminate step on
 * those bills. Setting the option isopcancel to "1" cancels the run before the transaction starts.
 */
package kd.tdc.cadm.opplugin.web.appoint;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;
import kd.tdc.cadm.opplugin.validator.appoint.AppointTerminateCommonValidator;
import kd.tdc.cadm.opplugin.validator.appoint.BillStatusCheckValidator;

/**
 * @description 拟任免单终止操作
 */
public class AppointTerminateCommonOp extends HRDataBaseOp {

    /**
     * Looked up once when the class loads and shared by all instances. Both the in-transaction
     * save and the after-transaction step go through it.
     */
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
        List<String> fieldKeys = preparePropertysEventArgs.getFieldKeys();
        // The a-, d- and b-prefixed company, position, org and job keys are loaded here because
        // beginOperationTransaction hands them to setFieldValueToSourceVid. terminater and
        // terminatedate are loaded because that hook writes them.
        fieldKeys.addAll(Lists.newArrayList("nominateper","terminationidea","person","employee","appointstatus","nominatestatus","billstatus","auditstatus","terminater","terminatedate","acompany","aposition","aadminorg","ajob","dposition","dadminorg","dcompany","bpositionhis","bjobhis","badminorghis","bcompanyhis"));
        preparePropertysEventArgs.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // 校验单据状态
        args.addValidator(new BillStatusCheckValidator("appointstatus","nominatestatus"));
        args.addValidator(new AppointTerminateCommonValidator());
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
        DynamicObject[] dataEntities = e.getDataEntities();
        // Read once for the whole batch. When the option is absent or empty, each bill keeps its
        // existing terminationidea value.
        String terminationReason = getOption().getVariableValue("terminationidea",null);
        // One timestamp for the batch, so every bill terminated in one run gets the same
        // terminatedate.
        Date nowDay = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("appointstatus", AppointStatusEnum.TERMINATE_APPOINT.getVal());
            dataEntity.set("nominatestatus", NominateStatusEnum.TERMINATE_NOMINATE.getVal());
            if(!HRStringUtils.isEmpty(terminationReason)){
                dataEntity.set("terminationidea", terminationReason);
            }
            // Asked for on every pass of the loop; within one request it returns the same user
            // each time.
            long currentUserId = UserServiceHelper.getCurrentUserId();
            dataEntity.set("terminater", currentUserId);
            dataEntity.set("terminatedate", nowDay);
            dataEntity.set("billstatus","F");
            dataEntity.set("auditstatus","F");
            // These are the same field keys requested in onPreparePropertys, so every field the
            // service works on has been loaded on the entity.
            nominateApplicationService.setFieldValueToSourceVid(dataEntity, new String[]{"acompany", "aposition", "aadminorg",
                    "ajob", "dposition", "dadminorg","dcompany", "bpositionhis", "bjobhis", "badminorghis","bcompanyhis"});
        }
        // Called once, after the loop has set the new values on every bill, and still inside the
        // operation transaction.
        nominateApplicationService.updateData(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] appointBills = e.getDataEntities();
        // Runs after the transaction, receiving bills that already carry the terminate statuses,
        // terminater and terminatedate set above.
        nominateApplicationService.batchTerminateAppointBill(appointBills);
    }

}
