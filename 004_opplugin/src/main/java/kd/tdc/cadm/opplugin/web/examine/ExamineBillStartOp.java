/*
 * Starts an examination for the selected bills. Inside the transaction each bill is set to in
 * examination, its examcoopratio is cleared, and it is linked to the plan named by the examplan
 * option. The bills are then written through updateData. At the end of the transaction startExam
 * is called for each bill in turn. onPreparePropertys loads the fields these steps read and write.
 */
package kd.tdc.cadm.opplugin.web.examine;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.cadm.opplugin.validator.examine.ExamineBillStartValidator;

/**
 * @Descrption 发起考察操作
 */
public class ExamineBillStartOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(ExamineBillStartOp.class);
    private static final ExamineBillApplicationService examineBillApplicationService = ServiceFactory.getService(ExamineBillApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("examplan");
        fieldKeys.add("examinestatus");
        fieldKeys.add("examcoopratio");
        fieldKeys.add("nominatebill");
        fieldKeys.add("person");
        fieldKeys.add("billno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExamineBillStartValidator());
    }

    /**
     * @param e 操作参数对象
     * @Descrption 操作的时候，修改状态，关联考察方案
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        OperateOption option = this.getOption();
        // The examplan option must parse as a long. The plan is queried once, and the same plan
        // object is set on every bill.
        Long examPlanSourceVid = Long.valueOf(option.getVariableValue("examplan"));
        DynamicObject examPlanS = examineBillApplicationService.queryExamPlanByExamPlanId(examPlanSourceVid);

        for (DynamicObject dataEntity : dataEntities) {
            // The ratio is set to a one-space string, not null. Together with the status and the
            // plan, this is what updateData writes for the whole array after the loop.
            dataEntity.set("examinestatus", ExamineStatusEnum.IN_EXAMINE.getNumber());
            // 重置考察单考察情况
            dataEntity.set("examcoopratio", " ");
            dataEntity.set("examplan", examPlanS);
        }
        // 更新考察材料
        examineBillApplicationService.updateData(dataEntities);
    }

    /**
     * @param e 操作参数对象
     * @Descrption 逐条发起考察
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // startExam receives the bills updated above one at a time, so each start sees the new
        // status and plan.
        for (DynamicObject dataEntity : dataEntities) {
            examineBillApplicationService.startExam(dataEntity);
        }
    }

}
