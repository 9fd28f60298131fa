/*
 * Completes publicity bills. After the submit validator runs, the transaction step marks each bill
 * as completed and records when and by whom it was handled. After the transaction, the workflow
 * tasks of all the bills are approved in one batch call through the activity service, using the
 * instance id stored on each bill.
 */
package kd.tdc.cadm.opplugin.web.publicity;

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
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.opplugin.validator.publicity.PublicitySubmitValidator;

public class PublicitySubmitOp extends HRDataBaseOp {

    private static final ActvGenerateExtService ACTV_SERVICE =
            ServiceFactory.getService(ActvGenerateExtService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new PublicitySubmitValidator());
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The current user is fetched again for each bill inside the loop, and each bill gets its
        // own handle time.
        for (DynamicObject dataEntity : dataEntities) {
           // 状态置为已完成
          dataEntity.set("pubstatus", PublicityStatusEnum.COMPLETED.getPubStatus());
           // 受理时间
          dataEntity.set("pubhandletime", new Date());
           // 受理人
          dataEntity.set("subhandler", UserServiceHelper.getCurrentUser("number"));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        //同意批量任务时 将流程任务审批通过
        List<Long> insIds = Stream.of(dataEntities)
                .map(item -> item.getLong("instanceid")).collect(Collectors.toList());
        // All instance ids are sent in one call, in entity order, with a single space as the
        // approval opinion.
        ACTV_SERVICE.batchConsentTask(insIds ," ");
    }
}
