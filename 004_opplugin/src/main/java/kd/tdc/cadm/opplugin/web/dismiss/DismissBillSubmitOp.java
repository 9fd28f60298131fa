/*
 * Runs the submit of a dismissal appointment bill. onPreparePropertys loads the fields the
 * operation reads or writes, and onAddValidators adds the status check and the submit validator.
 * beginOperationTransaction stamps each bill as submitted and links it to an activity scheme found
 * through the workflow. endOperationTransaction then hands all bills to the nominate service to
 * create their activity bills. A failed scheme lookup for one bill is logged and stops neither the
 * other bills nor the submit.
 */
package kd.tdc.cadm.opplugin.web.dismiss;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;
import kd.tdc.cadm.opplugin.validator.appoint.BillStatusCheckValidator;
import kd.tdc.cadm.opplugin.validator.dismiss.DismissSubmitValidator;
import kd.tdc.cadm.opplugin.web.nominate.NominateSubmitOp;

/**
 * @Descrption 离职任免单提交
 */
public class DismissBillSubmitOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(NominateSubmitOp.class);

    /**
     * Both services are resolved once through ServiceFactory and shared by every run of this
     * operation.
     */
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);
    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    public DismissBillSubmitOp()
    {
        super();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("person","employee","appointstatus","nominatestatus","billstatus","auditstatus","nominateper","nominatedate","actvplanhis",
                "applytype","aadminorg","billno","org.id","person.id","planenddate","prepositivedate","appointdate","employee","dposition"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BillStatusCheckValidator("appointstatus","nominatestatus"));
        e.addValidator(new DismissSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        // The current user and the time are read once before the loop, so every bill in one submit
        // gets the same nominateper and nominatedate.
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("number");
        Date nowDate = new Date();

        for(DynamicObject dataEntity:dataEntities){
            // Sets the appointment status to in progress, the nomination to succeeded, and both
            // billstatus and auditstatus to "B" before the scheme lookup, so these values are kept
            // even when no scheme is found.
            dataEntity.set("appointstatus", AppointStatusEnum.ING_APPOINT.getVal());
            dataEntity.set("nominatestatus", NominateStatusEnum.SUCCESS_NOMINATE.getVal());
            dataEntity.set("billstatus","B");
            dataEntity.set("auditstatus","B");
            dataEntity.set("nominatedate", nowDate);
            dataEntity.set("nominateper", currentUser);

            String billNo = dataEntity.getString("billno");
            try {
                // An empty result or any exception leaves actvplanhis untouched and is only logged
                // with the bill number; the loop goes on with the next bill.
                DynamicObject actvScheme = ACTV_SERVICE.getActivitySchemeFromWorkflow(dataEntity);
                if (actvScheme == null) {
                    logger.error("getActivitySchemeFromWorkflow error, scheme is empty, billno: {}", billNo);
                    continue;
                }
                dataEntity.set("actvplanhis", actvScheme.getLong("id"));
            }catch(Exception e1){
                String errMsg = MessageFormat.format("nominate submit, call hrcs error:{0}", billNo);
                logger.error(errMsg, e1);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Called with all bills of the operation after beginOperationTransaction has set their
        // fields, so the service sees each bill's actvplanhis wherever a scheme was found.
        nominateApplicationService.initActivityBillsByActivityService(dataEntities);
    }


}
