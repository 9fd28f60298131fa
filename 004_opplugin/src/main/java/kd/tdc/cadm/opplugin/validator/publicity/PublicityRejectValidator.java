/*
 * Lets a reject operation through only for publicity bills whose stored publicity status still
 * allows rejection. The status is read from the stored bills in a single batch query rather than
 * from the submitted copies. Any bill that is missing from storage or has a disallowed status gets
 * an error message, and the check is delegated to PublicityStatusEnum.canBeRejected.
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
 * description: 驳回单据校验器
 *
 */
public class PublicityRejectValidator extends HRDataBaseValidator {
    /**
     * The service is resolved once per class and shared by all validator instances.
     */
    private static final PublicityBillApplicationService SERVICE = ServiceFactory.getService(PublicityBillApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            // Each bill's primary key is collected so that all statuses are fetched in one call,
            // not one call per bill.
            List<Object> billPkIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
            DynamicObject[] bills = SERVICE.queryPublicityBillById("pubstatus", billPkIds);
            // Bills are keyed by id for lookup, and if an id is returned twice the first bill is
            // kept instead of toMap throwing.
            Map<Long, DynamicObject> billMap = Arrays.stream(bills).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (v1, v2) -> v1));
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = billMap.get(dataEntity.getDataEntity().getLong("id"));
                // A null lookup means the bill was not found in storage, such as after a delete,
                // and it is rejected the same way as a bill with the wrong status.
                if (bill == null || !PublicityStatusEnum.canBeRejected(bill.getString("pubstatus"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("只可驳回待（重新）公示或待进入公示期的单据。",
                            "PublicityRejectValidator_0", "tdc-cadm-opplugin"));
                }
            }
        }

    }
}
