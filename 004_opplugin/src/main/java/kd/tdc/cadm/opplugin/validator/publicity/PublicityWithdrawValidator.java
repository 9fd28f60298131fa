/*
 * Lets a withdraw operation through only for publicity bills whose stored publicity status, read
 * in one batch query, passes PublicityStatusEnum.canBeWithdraw. The flow matches the reject
 * validator: collect the keys, query the stored statuses, index them by id, then check each
 * entity. Bills that cannot be found in storage are rejected as well.
 */
package kd.tdc.cadm.opplugin.validator.publicity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;

/**
 * description: 撤回单据校验器
 *
 */
public class PublicityWithdrawValidator extends HRDataBaseValidator {

    /**
     * Built once when the class loads and shared across all validations.
     */
    private static final PublicityBillApplicationService SERVICE =
            ServiceFactory.getService(PublicityBillApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        // The platform may call this with no entities, so the query is skipped when the array is
        // empty.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            List<Object> billPkIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId)
                .collect(Collectors.toList());
            // Only pubstatus is requested, and the id read below is expected to come back with it.
            DynamicObject[] bills = SERVICE.queryPublicityBillById("pubstatus", billPkIds);
            // The merge function keeps the first bill when an id is duplicated, which avoids an
            // IllegalStateException from toMap.
            Map<Long, DynamicObject> billMap = Arrays.stream(bills)
                .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (v1, v2) -> v1));
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // The lookup uses the entity's own id field, so a bill absent from the query
                // result yields null.
                DynamicObject bill = billMap.get(dataEntity.getDataEntity().getLong("id"));
                // Both a missing bill and a status that the enum does not accept for withdrawal
                // produce the same error.
                if (bill == null || !PublicityStatusEnum.canBeWithdraw(bill.getString("pubstatus"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("只可撤回待进入公示期或公示中的单据。",
                        "PublicityWithdrawValidator_0", "tdc-cadm-opplugin"));
                }
            }
        }
    }
}
