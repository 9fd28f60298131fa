/*
 * Configures the delete operation for appointment bills. It loads the person, opinion and status
 * fields that the validators read. It adds a bill status check on the appoint and nominate status
 * fields, followed by the delete validator. A caller can cancel the whole run by setting the
 * option variable isopcancel to "1". The platform calls these hooks in order: property
 * preparation, then validator registration, then the before-transaction hook.
 */
package kd.tdc.cadm.opplugin.web.appoint;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.opplugin.validator.appoint.AppointDeleteCommonValidator;
import kd.tdc.cadm.opplugin.validator.appoint.BillStatusCheckValidator;

public class AppointDeleteCommonOp extends HRDataBaseOp {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
        List<String> fieldKeys = preparePropertysEventArgs.getFieldKeys();
        // Appends to the requested keys instead of replacing them, so keys already requested by
        // the platform or the base class stay loaded.
        fieldKeys.addAll(Lists.newArrayList("terminationidea","person","employee","appointstatus","nominatestatus","billstatus","auditstatus"));
        preparePropertysEventArgs.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // 校验单据状态
        args.addValidator(new BillStatusCheckValidator("appointstatus","nominatestatus"));
        args.addValidator(new AppointDeleteCommonValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        OperateOption option = getOption();
        // A missing variable yields null, which does not equal "1", so the operation runs by
        // default.
        String isOpCancel = option.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            // 按操作参数取消执行
            args.setCancel(true);
        }
    }
}
