/*
 * Runs the delete operation for brew bills. It asks the framework to load the status, position,
 * handler and candidate entry fields, and registers BrewDeleteValidator to check each bill. Before
 * the transaction starts, it lets the caller abort the whole operation through an option.
 */
package kd.tdc.cadm.opplugin.web.brew;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.opplugin.validator.brew.BrewDeleteValidator;

public class BrewDeleteOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys are appended to the framework's list rather than replacing it, so fields requested
        // elsewhere still load; entryentity.candidate loads the candidate field of each entry row.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "id",
                "brewstatus",
                "brewposition",
                "nomhandler",
                "entryentity",
                "entryentity.candidate"
        ));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BrewDeleteValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        super.beforeExecuteOperationTransaction(e);
        // 操作选项中 isopcancel 为 1 时取消本次操作
        OperateOption option = this.getOption();
        String isOpCancel = option.getVariableValue("isopcancel",null);
        if (HRStringUtils.equals(isOpCancel,"1")){
            e.setCancel(true);
        }
    }
}
