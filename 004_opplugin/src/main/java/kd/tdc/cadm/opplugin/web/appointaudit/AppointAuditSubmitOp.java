/*
 * Submits appointment approval bills. It reuses the save validator. Inside the transaction, it
 * marks each bill complete and records the handling time and the current user as submit handler.
 * After the transaction, it collects each bill's instanceid and passes the list, with an empty
 * string, to the activity service's batchConsentTask.
 */
package kd.tdc.cadm.opplugin.web.appointaudit;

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
import kd.tdc.cadm.bussiness.domain.appointaudit.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.opplugin.validator.appointaudit.AppointAuditSaveValidator;

public class AppointAuditSubmitOp extends HRDataBaseOp {

    /**
     * Looked up once when the class loads and shared by all instances.
     */
    private final static ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppointAuditSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("appoauditstatus", AppointAuditStatusEnum.COMPLETE.getNumber());
            // A new Date is created for each bill, so dealtime values within one batch can differ
            // slightly.
            dataEntity.set("dealtime", new Date());
            DynamicObject handler =
                UserServiceHelper.getCurrentUser("number");
            dataEntity.set("subhandler", handler);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> insIds =
            Stream.of(dataEntities).map(item -> item.getLong("instanceid")).collect(Collectors.toList());
        // Called once for the whole batch, after the transaction, so all the bills' instance ids
        // reach the activity service together.
        ACTV_SERVICE.batchConsentTask(insIds, "");
    }

}
