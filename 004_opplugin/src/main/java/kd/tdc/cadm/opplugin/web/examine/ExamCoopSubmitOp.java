/*
 * Completes an examination cooperation record on submit, reusing the save validator. Inside the
 * transaction each record gets the current user as handler, a shared handle time, the elapsed days
 * since creation and a completed status. After that, the parent examination bill of each record
 * has its cooperation ratio recomputed.
 */
package kd.tdc.cadm.opplugin.web.examine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.common.constants.AppointCommonConstants;
import kd.tdc.cadm.opplugin.validator.examine.ExamCoopSaveValidator;

/**
 * @Descrption 考察每个单位的提交
 */
public class ExamCoopSubmitOp extends HRDataBaseOp {

    private static final ExamineBillApplicationService examineBillApplicationService = ServiceFactory.getService(ExamineBillApplicationService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new ExamCoopSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // One timestamp serves the whole batch, so handletime and the base of the elapsed time are
        // equal across all records.
        Date now = new Date();
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("handler", RequestContext.get().getCurrUserId());
            dataEntity.set("handletime", now);

            Date createTime = dataEntity.getDate("createtime");
            long takeTimeMillis = now.getTime() - createTime.getTime();
            // Elapsed milliseconds are divided by the constant and kept to one decimal with
            // half-up rounding: a quotient of 1.25 becomes 1.3 and 1.24 becomes 1.2. createtime
            // must be set, or getTime cannot be called on it.
            BigDecimal coopTakeTime = BigDecimal.valueOf(takeTimeMillis).divide(AppointCommonConstants.MILLISECONDS_IN_A_DAY, 1, RoundingMode.HALF_UP);
            dataEntity.set("cooptaketime", coopTakeTime);
            dataEntity.set("coopstatus", ExamCoopStatusEnum.COMPLETED.getNumber());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The recompute runs once per record, so several records of the same examination bill
            // recompute that bill's ratio several times.
            long examineBillId = dataEntity.getLong("examinebillid");
            examineBillApplicationService.updateExamCoopRatio(examineBillId);
        }
    }
}
