/*
 * Lets a withdraw operation through only for release bills whose stored release status passes
 * ReleaseStatusEnum.canBeWithdraw. The keys of all entities are sent in a single queryReleaseBills
 * call, and the results are mapped by id. Every entity whose bill is missing or whose status is
 * disallowed gets an error message.
 */
package kd.tdc.cadm.opplugin.validator.release;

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
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;

/**
 * description: 撤回单据校验器
 *
 */
public class ReleaseWithdrawValidator extends HRDataBaseValidator {

    /**
     * Created once when the class loads and shared across all validations.
     */
    private static final ReleaseBillApplicationService SERVICE =
            ServiceFactory.getService(ReleaseBillApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            // The keys are kept as Object, exactly as getBillPkId returns them, and passed as-is
            // to the query.
            List<Object> billPkIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId)
                    .collect(Collectors.toList());
            // Only releasestatus is requested, and the id read for the map key is expected to come
            // back with it.
            DynamicObject[] bills = SERVICE.queryReleaseBills("releasestatus", billPkIds);
            // On a duplicate id the first bill is kept instead of toMap throwing.
            Map<Long, DynamicObject> billMap = Arrays.stream(bills)
                    .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (v1, v2) -> v1));
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = billMap.get(dataEntity.getDataEntity().getLong("id"));
                // A null lookup, meaning the bill was not found in storage, is treated the same as
                // a disallowed status.
                if (bill == null || !ReleaseStatusEnum.canBeWithdraw(bill.getString("releasestatus"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("只可撤回待发布生效的单据。",
                            "ReleaseWithdrawValidator_0", "tdc-cadm-opplugin"));
                }
            }
        }
    }
}
