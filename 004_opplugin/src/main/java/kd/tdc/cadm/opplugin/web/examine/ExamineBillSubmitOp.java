/*
 * Submits examination material. Inside the transaction each bill is marked complete, with the
 * submit time and the current user as handler. After the transaction each bill's cooperation ratio
 * is recomputed, and cooperation records still unhandled are terminated for all submitted bills.
 * Finally the workflow tasks of the bills' instances are approved in one batch.
 */
package kd.tdc.cadm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.cadm.opplugin.validator.examine.ExamineBillSaveValidator;

/**
 * @Descrption 提交考察材料
 */
public class ExamineBillSubmitOp extends HRDataBaseOp {

    private static final ExamineBillApplicationService examineBillApplicationService = ServiceFactory.getService(ExamineBillApplicationService.class);
    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExamineBillSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("examinestatus", ExamineStatusEnum.COMPLETE.getNumber());
            dataEntity.set("examinetime", new Date());
            // The current user is read again for each bill and the time is taken per bill, so
            // bills in one batch may get slightly different examinetime values.
            DynamicObject handler = UserServiceHelper.getCurrentUser("number");
            dataEntity.set("subhandler", handler);
        }

    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // 提交完成之后更新考察进度
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> examineIds = Lists.newArrayListWithExpectedSize(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // The primary key is cast to Long, so the bill's key must be a Long value.
            Long examineId = (Long) dataEntity.getPkValue();
            examineIds.add(examineId);
            examineBillApplicationService.updateExamCoopRatio(examineId);
        }

        // 操作终止未处理的考察单位
        examineBillApplicationService.terminationUnHandledExamCoop(examineIds, ExamCoopStatusEnum.TERMINATED, "cadm_finishexam");

        // Each bill's instanceid is collected in array order. All tasks are consented in one call
        // with a single space as the opinion, after the ratio updates and the terminations above.
        List<Long> insIds = Stream.of(dataEntities).map(item -> item.getLong("instanceid")).collect(Collectors.toList());
        ACTV_SERVICE.batchConsentTask(insIds, " ");
    }
}
