/*
 * Submits nominate bills. Extra fields are loaded first so the validators and later steps can read
 * the status, workflow, person and date fields. The two validators then check the bills. The
 * transaction step marks each bill as nominated and in appointment, records who submitted it and
 * when, and links it to an activity scheme looked up from the workflow. The end step then passes
 * the updated bills to the nominate application service, which creates the activity bills. The
 * scheme id set in the begin step is therefore already on each entity when the end step runs,
 * unless the lookup failed.
 */
package kd.tdc.cadm.opplugin.web.nominate;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityBase;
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
import kd.tdc.cadm.opplugin.validator.nominate.NominateSubmitValidator;

/**
 * @description 提名-提交
 */
public class NominateSubmitOp extends HRDataBaseOp {
    
    private static final Log logger = LogFactory.getLog(NominateSubmitOp.class);

    /**
     * Both services are looked up once when the class loads and are shared by every instance.
     */
    private static final NominateApplicationService nominateApplicationService =
            ServiceFactory.getService(NominateApplicationService.class);

    private static final ActvGenerateExtService ACTV_SERVICE =
            ServiceFactory.getService(ActvGenerateExtService.class);
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adds the status, nominator, scheme, organisation, person and date fields so they are
        // loaded with each bill for the validators, the transaction step and the activity service.
        fieldKeys.addAll(Lists.newArrayList("appointstatus",
            "nominatestatus", "nominateper",
            "nominatedate", "actvplanhis", "applytype",
                "aadminorg", "billno", "org.id",
                "person.id", "planenddate", "prepositivedate",
                "appointdate", "employee", "dposition"));
        e.setFieldKeys(fieldKeys);
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The status check is told which two fields hold the appoint and nominate statuses, and it
        // is added before the nominate submit validator.
        e.addValidator(new BillStatusCheckValidator("appointstatus", "nominatestatus"));
        e.addValidator(new NominateSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Read once per batch, so every bill in this submit gets the same nominator; the argument
        // names the user field to load.
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("number");
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("appointstatus", AppointStatusEnum.ING_APPOINT.getVal());
            dataEntity.set("nominatestatus", NominateStatusEnum.SUCCESS_NOMINATE.getVal());
            // A new Date is created for each bill, so bills in one batch can differ by
            // milliseconds.
            dataEntity.set("nominatedate", new Date());
            dataEntity.set("nominateper", currentUser);
            String billNo = dataEntity.getString("billno");
    
            // A failed scheme lookup is only logged: the bill still keeps its new statuses but has
            // no actvplanhis, and the loop moves on to the next bill. A null scheme is handled the
            // same way.
            try {
                DynamicObject actvScheme = ACTV_SERVICE.getActivitySchemeFromWorkflow(dataEntity);
                if (actvScheme == null) {
                    logger.error("getSchemeFromWorkflow error, scheme is empty, billno: {}", billNo);
                } else {
                    // Stores the scheme's id, not the scheme object, in actvplanhis.
                    dataEntity.set("actvplanhis", actvScheme.getLong("id"));
                }
            } catch (Exception exception) {
                String message = MessageFormat.format("nominate submit, call hrcs error:{0}", billNo);
                logger.error(message, exception);
            }
        }
        // Logs the primary keys of the whole batch, e.g. keys 1001 and 1002 give "NominateSubmitOp
        // bill[[1001, 1002]] is update success".
        logger.info(MessageFormat.format("NominateSubmitOp bill[{0}] is update success",
            Arrays.toString(Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray())));
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs after all begin-step changes, so the service receives bills that already carry the
        // new statuses and, where a scheme was found, its id.
        nominateApplicationService.initActivityBillsByActivityService(dataEntities);
    }
}
