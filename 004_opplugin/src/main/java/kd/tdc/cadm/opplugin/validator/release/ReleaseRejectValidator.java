/*
 * Lets a reject operation through only for release bills whose stored release status passes
 * ReleaseStatusEnum.canBeRejected. All keys are gathered, one query loads id and releasestatus for
 * them, and the results are indexed by id. Each entity is then checked against its stored copy,
 * and bills missing from storage also get the error.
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
 * description: 驳回单据校验器
 *
 */
public class ReleaseRejectValidator extends HRDataBaseValidator {

    /**
     * Resolved once per class through the service factory and shared by every instance.
     */
    private static final ReleaseBillApplicationService SERVICE = ServiceFactory
            .getService(ReleaseBillApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        // An empty or null entity array skips the query entirely.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            // The primary keys are cast straight to Long, so each bill's key must be a Long here,
            // unlike the Object list used by the withdraw validators.
            List<Long> billPkIds = Arrays.stream(dataEntities)
                    .map(releaseBill -> (Long) releaseBill.getBillPkId())
                    .collect(Collectors.toList());
            // The id is requested explicitly because it is the map key read in the next step.
            DynamicObject[] bills = SERVICE.getOriginalReleaseBillById("id,releasestatus", billPkIds);
            // When ids are duplicated the first bill wins, so toMap does not fail.
            Map<Long, DynamicObject> billMap = Arrays.stream(bills)
                    .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (v1, v2) -> v1));
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = billMap.get(dataEntity.getDataEntity().getLong("id"));
                // A bill that is not found, or whose status the enum rejects, gets one error each.
                // For example, a deleted bill gives a null lookup and is flagged.
                if (bill == null || !ReleaseStatusEnum.canBeRejected(bill.getString("releasestatus"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("只可驳回待发布、待发布生效、待重新发布状态的单据。",
                            "ReleaseRejectValidator_0", "tdc-cadm-opplugin"));
                }
            }
        }
    }
}
