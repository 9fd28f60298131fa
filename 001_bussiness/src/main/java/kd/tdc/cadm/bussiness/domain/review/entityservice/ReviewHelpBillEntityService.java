/*
 * Reads and updates cooperation help bills (cadm_reviewhelpbill), keyed either by their own id or
 * by the review bill they belong to. Callers can discard all help bills of a review at once, stamp
 * a message send time, or run arbitrary queries and batch updates. Every method goes through one
 * static repository helper, so instances carry no state of their own.
 */
package kd.tdc.cadm.bussiness.domain.review.entityservice;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;

public class ReviewHelpBillEntityService {

    private static final HRBaseServiceHelper reviewHelpBillRepository = new HRBaseServiceHelper("cadm_reviewhelpbill");

    public void isExistsByReviewId(Long reviewBillId) {
        QFilter reviewFilter = new QFilter("review", "=", reviewBillId);
        reviewHelpBillRepository.isExists(reviewFilter);
    }

    public DynamicObject[] queryOriginalReviewHelpBillById(String selectProperties, List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);
        return reviewHelpBillRepository.queryOriginalArray(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * Sets every help bill of the review to DISCARD, whatever its current status. Only coopstatus
     * is loaded, because it is the single field changed before the batch update.
     */
    public void updateReviewStatus(Long reviewBillId) {
        QFilter reviewFilter = new QFilter("review", "=", reviewBillId);
        DynamicObject[] bills = reviewHelpBillRepository.query("coopstatus", new QFilter[]{reviewFilter});
        for (DynamicObject bill : bills) {
            bill.set("coopstatus", CoopStatusEnum.DISCARD.getVal());
        }
        reviewHelpBillRepository.update(bills);
    }

    /**
     * Loads only sendtime for the help bill whose id equals entryId. It sets that field to the
     * current time and writes the one record back.
     */
    public void updateSendMsgTime(Long entryId) {
        QFilter reviewFilter = new QFilter("id", "=", entryId);
        DynamicObject entry = reviewHelpBillRepository.queryOne("sendtime", reviewFilter);
        Date date = new Date();
        entry.set("sendtime", date);
        reviewHelpBillRepository.updateDataOne(entry);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return reviewHelpBillRepository.query(selectProperties, filters);
    }

    public void update(DynamicObject[] bills) {
        reviewHelpBillRepository.update(bills);
    }
}
