/*
 * Saves examination material while keeping its stored examcoopratio. For each bill the saved value
 * is read through the service and written over the value sent from the page, so this save does not
 * change that field.
 */
package kd.tdc.cadm.opplugin.web.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.opplugin.validator.examine.ExamineBillSaveValidator;

/**
 * @Descrption 考察材料保存
 */
public class ExamineBillSaveOp extends HRDataBaseOp {
    private static final ExamineBillApplicationService examService = ServiceFactory.getService(ExamineBillApplicationService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExamineBillSaveValidator());
    }

    /**
     * @param args 操作参数对象
     * @Descrption 保存时沿用库中已存储的考察情况
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // The lookup uses the bill's id, so a bill must already be stored for its ratio to be
        // read. The query runs once per bill.
        for (DynamicObject dataEntity : args.getDataEntities()) {
            // 当前考察单的存储dy
            DynamicObject examBill = examService.queryOne("examcoopratio", dataEntity.getLong("id"));
            // 用已存储的考察情况覆盖页面值
            dataEntity.set("examcoopratio", examBill.getString("examcoopratio"));
        }
    }


}
