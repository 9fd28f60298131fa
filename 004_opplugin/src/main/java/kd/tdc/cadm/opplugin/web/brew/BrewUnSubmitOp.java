/*
 * Withdraws submitted brew bills. BrewUnSubmitValidator checks the bills, and an isopcancel option
 * of 1 stops the operation before the transaction. Inside the transaction, each bill goes back to
 * BREWING with bill status A, and the application service records the withdrawal for the collected
 * ids using the withdrawreason option. After the transaction, the add-nominate message for each
 * candidate entry row is dismissed.
 */
package kd.tdc.cadm.opplugin.web.brew;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;
import kd.tdc.cadm.opplugin.validator.brew.BrewUnSubmitValidator;

public class BrewUnSubmitOp extends HRDataBaseOp {
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);
    /**
     * This service is used after the transaction to dismiss messages; like the bill service, it is
     * fetched once and held statically.
     */
    private static final MsgMaintainApplicationService msgMaintainApplicationService = ServiceFactory.getService(MsgMaintainApplicationService.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "id",
                "billno",
                "brewstatus",
                "entryentity"
        ));
        evt.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BrewUnSubmitValidator());
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        super.beforeExecuteOperationTransaction(e);
        // 操作选项中 isopcancel 为 1 时取消本次操作
        OperateOption option = this.getOption();
        String isOpCancel = option.getVariableValue("isopcancel",null);
        if (HRStringUtils.equals(isOpCancel,"1")){
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Both values are set on every bill regardless of its prior state.
            dataEntity.set("brewstatus",BrewStatusEnum.BREWING.getNumber());
            dataEntity.set("billstatus","A");
        }
        // Ids are read from the id field that onPreparePropertys loads; for bills 7 and 9, the
        // service receives [7, 9].
        List<Long> ids = Arrays.stream(dataEntities).map(entity -> entity.getLong("id")).collect(Collectors.toList());
        // Unlike isopcancel, no default is passed here, and the reason string goes to the service
        // exactly as read.
        String revokeReason = getOption().getVariableValue("withdrawreason");
        brewBillApplicationService.revokeUpdateBrewBill(ids,revokeReason);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //清除提名待办
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            entryEntity.forEach(entryRow -> {
                // The cast expects entry primary keys to be Long values; each row's key, together
                // with the strings cadm_brewcandidateentry and cadm_addNominate, tells the message
                // service which message to dismiss.
                Long rowPkId = (Long) entryRow.getPkValue();
                msgMaintainApplicationService.dismissingMsg(rowPkId,"cadm_brewcandidateentry","cadm_addNominate");
            });
        }
    }
}
