/*
 * Runs the submit operation for brew bills. It requests the bill number, conclusion, comment,
 * handler and candidate fields, and checks the bills with BrewSubmitValidator. Inside the
 * transaction it marks every bill BREWOVER; once the transaction ends, it hands the same bills to
 * the application service to send add-nominate messages.
 */
package kd.tdc.cadm.opplugin.web.brew;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;
import kd.tdc.cadm.opplugin.validator.brew.BrewSubmitValidator;

public class BrewSubmitOp extends HRDataBaseOp {
    private static final Log logger = LogFactory.getLog(BrewSubmitOp.class);
    /**
     * A shared static service instance, fetched once from ServiceFactory when the class loads and
     * used by every run of this operation.
     */
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "id",
                "billno",
                "brewstatus",
                "brewcandidate",
                "brewconclusion",
                "brewcomment",
                "nomhandler",
                "entryentity",
                "entryentity.candidate"
        ));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BrewSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dataEntity:dataEntities){
            // The status is set unconditionally, whatever the bill held before; bills that should
            // not reach this point are left to the validators registered above.
            dataEntity.set("brewstatus",BrewStatusEnum.BREWOVER.getNumber());
        }
        logger.info(MessageFormat.format("BrewSubmitOp bill[{0}] is update success",
			Arrays.toString(Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray())));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // This is called in the end-of-transaction hook rather than the begin hook, so the
        // messages go out for bills whose BREWOVER status was set inside the transaction.
        brewBillApplicationService.sendAddNominateMessage(dataEntities);
    }

}
