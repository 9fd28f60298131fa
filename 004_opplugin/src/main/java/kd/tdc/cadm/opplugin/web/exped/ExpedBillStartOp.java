/*
 * Start operation for an expedite bill. It loads the fields the start validator and the service
 * use, and checks each bill with the start validator. In the transaction it marks each bill as in
 * examination and blanks its cooperation ratio. After the transaction it hands each bill to the
 * service to begin the examination. The status and ratio are set in beginOperationTransaction,
 * which runs before endOperationTransaction, so startExam receives entities that already carry
 * them.
 */
package kd.tdc.cadm.opplugin.web.exped;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.opplugin.validator.exped.ExpedBillStartValidator;

/**
 * @className ExpedBillStartOp
 * @description 加急卡点发起操作
 */
public class ExpedBillStartOp extends HRDataBaseOp {

    private static final ExpedBillApplicationService expedService = ServiceFactory.getService(ExpedBillApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Unlike the other hooks in this class, this one does not call super; the keys are
        // appended to the list the platform supplied and then set back.
        List<String> fieldKeys = evt.getFieldKeys();
        Collections.addAll(fieldKeys, "creator", "expedplan", "expedstatus"
                , "expedcoopratio", "tenure", "person"
                , "billno");
        evt.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExpedBillStartValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // 设置状态为审批中，并将加急比例置为" "
            dataEntity.set("expedstatus", ExpedStatusEnum.IN_EXAMINE.getNumber());
            // A single space, the same value the save plugin writes when the stored ratio is "-".
            dataEntity.set("expedcoopratio", " ");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 获取选中行数据
        DynamicObject[] dataEntities = e.getDataEntities();
        // One service call per bill, in array order, each with the entity as modified above.
        for (DynamicObject dataEntity : dataEntities) {
            expedService.startExam(dataEntity);
        }
    }
}
