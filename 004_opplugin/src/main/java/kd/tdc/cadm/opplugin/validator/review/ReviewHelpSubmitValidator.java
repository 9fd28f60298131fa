/*
 * Blocks submission of a review-help request whose stored cooperation status has already moved to
 * processed or terminated. A missing bill is also blocked. Unlike the batch validators, it queries
 * storage once per entity and reports through a fatal error that asks the user to refresh.
 */
package kd.tdc.cadm.opplugin.validator.review;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;

/**
 * description: 评议配合请求提交校验器
 *
 */
public class ReviewHelpSubmitValidator extends HRDataBaseValidator {
    /**
     * Resolved once per class and shared by all instances.
     */
    private static final ReviewBillApplicationService reviewBillApplicationService = ServiceFactory.getService(ReviewBillApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            Object billPkId = dataEntity.getBillPkId();
            List<Long> pkIds = new ArrayList<>();
            // Converting through toString accepts a key held as either a Long or a numeric String.
            // A non-numeric key would throw NumberFormatException.
            pkIds.add(Long.valueOf(billPkId.toString()));
            // A one-element list is built so the batch query method can be reused for a single
            // bill.
            DynamicObject[] bills = reviewBillApplicationService.getOriginalReviewHelpBillById("coopstatus", pkIds);
            // A null status stands in when nothing was found, which keeps the equals checks below
            // from reading a missing row.
            String coopStatus = bills.length == 0 ? null : bills[0].getString("coopstatus");
            // For example, if the stored coopstatus equals CoopStatusEnum.PROCESSED's value, the
            // bill has already been handled elsewhere, so it is blocked. An empty query result is
            // blocked too.
            if (bills.length == 0 || CoopStatusEnum.PROCESSED.getVal().equals(coopStatus) ||
                    CoopStatusEnum.TERMINATE.getVal().equals(coopStatus)) {
                // The message tells the user the bill's state has changed and to refresh manually.
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("单据状态已改变，请手动刷新页面", "ReviewHelpSubmitValidator_0", "tdc-cadm-opplugin"));
            }
        }
    }
}
