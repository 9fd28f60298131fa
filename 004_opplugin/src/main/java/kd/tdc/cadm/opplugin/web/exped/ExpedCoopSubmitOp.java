/*
 * Submit operation for expedite cooperation records. Inside the transaction it stamps each record
 * with the current user, a handle time, the days elapsed since creation and a completed status.
 * After the transaction it asks the bill service to recompute the cooperation ratio of each
 * record's parent expedite bill. The recomputation follows the status change, so it sees the
 * record as completed.
 */
package kd.tdc.cadm.opplugin.web.exped;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.common.constants.AppointCommonConstants;

/**
 * @className ExpedCoopSubmitOp
 * @description 加急卡点提交操作 <br />
 */
public class ExpedCoopSubmitOp extends HRDataBaseOp {

    private static final ExpedBillApplicationService expedService = (ExpedBillApplicationService) ServiceFactory
        .getService(ExpedBillApplicationService.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // One timestamp for the whole batch, so every record gets the same handletime and its
        // elapsed time is measured to the same instant.
        Date now = new Date();
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("handler", RequestContext.get().getCurrUserId());
            dataEntity.set("handletime", now);

            // 计算协作耗时
            Date createTime = dataEntity.getDate("createtime");
            // The createtime field must be loaded and non-null for this subtraction.
            long takeTimeMillis = now.getTime() - createTime.getTime();
            // Elapsed milliseconds are divided by the day constant to one decimal, half up; an
            // elapsed time of 1.46 times the constant gives 1.5, and 0.04 times gives 0.0.
            BigDecimal coopTakeTime = BigDecimal.valueOf(takeTimeMillis)
                .divide(AppointCommonConstants.MILLISECONDS_IN_A_DAY, 1, RoundingMode.HALF_UP);

            dataEntity.set("cooptaketime", coopTakeTime);

            // 设置当前状态为已处理
            dataEntity.set("coopstatus", ExpedCoopStatusEnum.COMPLETED.getNumber());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // 获取选中行数据
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Each record must reference its expedite bill; several records of one bill trigger
            // the recomputation once per record for the same id.
            long expedBillId = dataEntity.getDynamicObject("expedbill").getLong("id");

            // 更新加急比例
            expedService.updateExamCoopRatio(expedBillId);
        }
    }
}
