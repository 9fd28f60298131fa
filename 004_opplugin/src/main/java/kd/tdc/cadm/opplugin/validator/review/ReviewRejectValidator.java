/*
 * Lets a reject operation through only for review bills whose stored review status passes
 * ReviewStatusEnum.canBeRejected. All primary keys are read from the inherited dataEntities field,
 * and one query loads id and reviewstatus for them. Each entity is then checked against the map
 * keyed by id, and bills that cannot be found also get the error.
 */
package kd.tdc.cadm.opplugin.validator.review;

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
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;

/**
 * description: 驳回单据校验器
 *
 */
public class ReviewRejectValidator extends HRDataBaseValidator {
    /**
     * Resolved once per class through the service factory and shared by every instance.
     */
    private static final ReviewBillApplicationService SERVICE = ServiceFactory.getService(ReviewBillApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        // Reads the inherited dataEntities field directly, and skips everything when it is empty.
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            // Parsing through toString turns keys held as Long or numeric String into Long for the
            // query.
            List<Long> billPkIds = Arrays.stream(dataEntities)
                    .map(reviewBill -> (Long.valueOf(reviewBill.getBillPkId().toString()))).collect(Collectors.toList());
            // The id is requested because it becomes the map key.
            DynamicObject[] bills = SERVICE.getOriginalReviewBillById("id,reviewstatus", billPkIds);
            // The first bill is kept when an id repeats, so toMap does not throw.
            Map<Long, DynamicObject> billMap = Arrays.stream(bills)
                    .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (v1, v2) -> v1));
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = billMap.get(dataEntity.getDataEntity().getLong("id"));
                // A missing bill or a disallowed status both produce the message that only bills
                // awaiting review can be rejected.
                if (bill == null || !ReviewStatusEnum.canBeRejected(bill.getString("reviewstatus"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("只可驳回待评议的单据。",
                            "ReviewRejectValidator_0", "tdc-cadm-opplugin"));
                }
            }
        }
    }
}
