/*
 * Save plugin for an expedite bill. It asks the platform to load the status and cooperation-ratio
 * fields and registers a status validator. Inside the transaction, it replaces each entity's ratio
 * with the value already stored for that id, so the ratio is not taken from the submitted form.
 */
package kd.tdc.cadm.opplugin.web.exped;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.opplugin.validator.exped.ExpedBillStatusValidator;

/**
 * 加急保存操作插件
 */
public class ExpedBillSaveOp extends HRDataBaseOp {

    /**
     * Static, so one service instance is resolved at class load and shared by every plugin
     * instance.
     */
    private static final ExpedBillApplicationService expedService = ServiceFactory.getService(ExpedBillApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The transaction step writes expedcoopratio, so the field is added to the loaded
        // properties before the entities are built.
        fieldKeys.add("expedstatus");
        fieldKeys.add("expedcoopratio");
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExpedBillStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        // 获取选中行数据
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // 重新查询当前行已保存的加急比例，"-" 转为 " "
            DynamicObject expedBill = expedService.queryExpedOriOneById("expedcoopratio", dataEntity.getLong("id"));
            String expedCoopRatio = HRDyObjectPropUtil.getString(expedBill, "expedcoopratio");
            // The isNotEmpty check keeps equals off a null value. A stored "-" becomes " ", a
            // stored "50%" stays "50%", and null or empty is written back unchanged.
            dataEntity.set("expedcoopratio", HRStringUtils.isNotEmpty(expedCoopRatio) && expedCoopRatio.equals("-") ? " " : expedCoopRatio);
        }
    }
}
