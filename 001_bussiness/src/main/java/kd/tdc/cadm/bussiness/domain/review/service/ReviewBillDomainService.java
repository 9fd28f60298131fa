/*
 * Keeps one review bill (cadm_reviewbill) per nominate bill and match activity, and moves it
 * through the review states as the nominate workflow calls the IActivityBillCommonService hooks.
 * The bill is created or reset to NOT_TRIGGER on submit, set to BE_REVIEW on trigger, soft-deleted
 * to DEL on unsubmit, and set to TERMINATED on termination. Cooperation help bills under a review
 * are reached through ReviewHelpBillEntityService, both to recompute completion and pass rates and
 * to discard or terminate pending ones with template messages. Most lookups exclude DEL bills, so
 * a deleted review is not picked up again.
 */
package kd.tdc.cadm.bussiness.domain.review.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.IActivityBillCommonService;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.entityservice.ReviewHelpBillEntityService;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**
 * 评议单领域服务
 */
public class ReviewBillDomainService implements IActivityBillCommonService {

    private static final Log LOG = LogFactory.getLog(ReviewBillDomainService.class);

    private static final HRBaseServiceHelper reviewBillRepository;

    private static final ActivityBillCommonDomainService billCommonDomainService;

    private static final ReviewHelpBillEntityService reviewHelpBillEntityService;

    static {
        // Set once when the class loads. The two services come from ServiceFactory, and every
        // instance of this class shares them.
        reviewBillRepository = new HRBaseServiceHelper("cadm_reviewbill");
        billCommonDomainService = ServiceFactory.getService(ActivityBillCommonDomainService.class);
        reviewHelpBillEntityService = ServiceFactory.getService(ReviewHelpBillEntityService.class);
    }

    @Override
    public DynamicObject initAfterSubmitNominateBill(DynamicObject nominateBill, long matchActivityId, List<Long> handlers) {
        // Reuses the non-deleted review bill for this nominate bill and activity when there is
        // one, otherwise starts an empty one. It then resets the bill to NOT_TRIGGER and copies
        // billno, person and org from the nominate bill. The same saveOne call persists either
        // case.
        long nominateId = nominateBill.getLong("id");
        QFilter nominateFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter matchActFilter = new QFilter("matchactv", "=", matchActivityId);
        QFilter nonDelFilter = new QFilter("reviewstatus","not in", ReviewStatusEnum.DEL.getReviewStatus());
        DynamicObject reviewBill = reviewBillRepository.queryOne("id,handler,handleridtxt,reviewstatus,nominatebill,matchactv,billno,person,org,creator",new QFilter[]{nominateFilter, matchActFilter,nonDelFilter});
        if (HRObjectUtils.isEmpty(reviewBill)) {
            reviewBill = reviewBillRepository.generateEmptyDynamicObject();
        }
        reviewBill.set("reviewstatus", ReviewStatusEnum.NOT_TRIGGER.getReviewStatus());
        reviewBill.set("nominatebill", nominateId);
        reviewBill.set("matchactv", matchActivityId);
        reviewBill.set("billno",nominateBill.get("billno"));
        reviewBill.set("person", nominateBill.get("person"));
        reviewBill.set("org", nominateBill.get("org"));
        // A current user id of 0 is replaced by 1, so creator is never written as 0.
        reviewBill.set("creator", RequestContext.get().getCurrUserId()==0? 1: RequestContext.get().getCurrUserId());
        billCommonDomainService.setActivityBillHandler(reviewBill, handlers);
        reviewBillRepository.saveOne(reviewBill);
        return reviewBill;
    }

    @Override
    public DynamicObject triggerBill(Long nominateId, Long activityId, Long instanceId, List<Long> approverIds) {
        // Only an existing, non-deleted review bill can be triggered. When none is found, the
        // error is logged and the empty query result is returned as is, with nothing saved.
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter actIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDelFilter = new QFilter("reviewstatus", "!=", ReviewStatusEnum.DEL.getReviewStatus());
        DynamicObject reviewBill = reviewBillRepository.queryOne("id,billno,billstatus,auditstatus,reviewstatus,createtime,handler,handleridtxt,instanceid",new QFilter[]{nominateIdFilter, actIdFilter,notDelFilter});
        if (HRObjectUtils.isEmpty(reviewBill)) {
            LOG.error("trigger# non reviewBill to be trigger,  nominateId is {0}, activityId is {1}", nominateId, activityId);
            return reviewBill;
        }
        // Sets billstatus and auditstatus to "A", moves the review to BE_REVIEW and restamps
        // createtime with the trigger time. The handlers chosen at submit are replaced by
        // approverIds, and the workflow instance id is recorded.
        reviewBill.set("billstatus", "A");
        reviewBill.set("auditstatus", "A");
        reviewBill.set("reviewstatus", ReviewStatusEnum.BE_REVIEW.getReviewStatus());
        reviewBill.set("createtime", new Date());
        billCommonDomainService.setActivityBillHandler(reviewBill, approverIds);
        reviewBill.set("instanceid", instanceId);
        reviewBillRepository.updateDataOne(reviewBill);

        return reviewBill;
    }

    @Override
    public DynamicObject updatedToNotTrigger(Long nominateId) {
        // Filters by nominate bill only, not by activity, and resets whichever non-deleted review
        // queryOne returns to NOT_TRIGGER. The possibly empty bill is returned so the caller can
        // tell whether one existed.
        QFilter[] filters = new QFilter[]{new QFilter("nominatebill", "=", nominateId),
                new QFilter("reviewstatus", "!=", ReviewStatusEnum.DEL.getReviewStatus())};
        DynamicObject nextBill = this.reviewBillRepository.queryOne("reviewstatus, handleridtxt, id", filters);
        if (!HRObjectUtils.isEmpty(nextBill)) {
            nextBill.set("reviewstatus", ReviewStatusEnum.NOT_TRIGGER.getReviewStatus());
            this.reviewBillRepository.saveOne(nextBill);
        }

        return nextBill;
    }

    @Override
    public Tuple<Boolean, String> judgeEnableUnSubmit(Long nominateId) {
        // Unsubmit is allowed only while the live review is BE_REVIEW. A missing bill maps to an
        // empty status and so to FALSE with the localized message. For example, an IN_REVIEW bill
        // ("2") is refused.
        QFilter[] filters = new QFilter[]{new QFilter("nominatebill", "=", nominateId),
                new QFilter("reviewstatus", "!=", ReviewStatusEnum.DEL.getReviewStatus())};
        DynamicObject nextBill = this.reviewBillRepository.queryOriginalOne("id,reviewstatus", filters);
        String status = HRObjectUtils.isEmpty(nextBill) ? "" : nextBill.getString("reviewstatus");
        if (!HRStringUtils.equals(status, ReviewStatusEnum.BE_REVIEW.getReviewStatus())) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("只可撤销待评议状态的单据", "ReviewBillDomainService_0", "tdc-cadm-business", new Object[0]));
        } else {
            return Tuple.create(Boolean.TRUE, "");
        }
    }

    public void updateReviewStatusAndRate(Long reviewId) {
        // Loads the review by primary key together with its cooperateentry rows. A missing review
        // leaves nothing to update, so the method returns.
        DynamicObject review = this.reviewBillRepository.queryOne("reviewstatus,coopcomprate,reviewpassrate,cooperateentry.coopstatus,cooperateentry.revresult,coopershowentry.coopstatusshow", reviewId);
        if (HRObjectUtils.isEmpty(review)) {
            return;
        }
        DynamicObjectCollection cooperateentry = review.getDynamicObjectCollection("cooperateentry");
        int successCooperate=0;
        int submitCooperate=0;
        int totalNum=0;

        // DISCARD rows are left out of every count. totalNum counts the remaining rows,
        // submitCooperate counts those that are PROCESSED, and successCooperate counts those whose
        // revresult is "1", whatever their status.
        for (DynamicObject entry : cooperateentry) {
            if (HRStringUtils.equals(entry.getString("coopstatus"), CoopStatusEnum.DISCARD.getVal())) {
                continue;
            }
            totalNum++;
            if(HRStringUtils.equals(entry.getString("coopstatus"), CoopStatusEnum.PROCESSED.getVal())){
                submitCooperate++;
            }
            if(HRStringUtils.equals(entry.getString("revresult"), "1")){
                successCooperate++;
            }
        }
        // Rates are truncated whole percentages, and a zero denominator gives 0. Example: 4 rows
        // that are not discarded, 3 processed and 2 passed give (int)(3f/4*100) = 75, so "75%"
        // completion, and (int)(2f/3*100) = 66, so "66%" pass rate.
        int coopcomprateInt = totalNum == 0 ? 0 : (int)((float) submitCooperate/totalNum *100);
        int reviewpassrateInt = submitCooperate == 0 ? 0 : (int)((float) successCooperate/submitCooperate *100);
        String coopcomprate = coopcomprateInt + "%";
        String reviewpassrate = reviewpassrateInt + "%";

        review.set("coopcomprate",coopcomprate);
        review.set("reviewpassrate",reviewpassrate);
        // A bill in BE_REVIEW moves to IN_REVIEW when its rates are recalculated. Other states
        // keep their status, but the new rates are still written.
        boolean judgeReviewStatus = HRStringUtils.equals(review.getString("reviewstatus"), ReviewStatusEnum.BE_REVIEW.getReviewStatus());
        if (judgeReviewStatus){
            review.set("reviewstatus", ReviewStatusEnum.IN_REVIEW.getReviewStatus());
        }

        reviewBillRepository.updateDataOne(review);

    }
    public void isExistsByReviewId(Long reviewBillId) {
        reviewHelpBillEntityService.isExistsByReviewId(reviewBillId);
    }
    public DynamicObject[] queryOriginalReviewBillById(String selectProperties, List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);
        return reviewBillRepository.queryOriginalArray(selectProperties, new QFilter[]{idFilter});
    }
    public DynamicObject[] queryReviewBillById(String selectProperties, List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);
        return reviewBillRepository.query(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * Returns only the ids of bills among pkIds whose reviewstatus is one of the given states. The
     * enum list is turned into its string codes for the in filter.
     */
    public DynamicObject[] queryReviewBillByIdAndStatus(List<ReviewStatusEnum> reviewStatusEnumList,List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);
        QFilter statusFilter = new QFilter("reviewstatus", "in", reviewStatusEnumList.stream().map(ReviewStatusEnum::getReviewStatus).collect(Collectors.toList()));
        return reviewBillRepository.query("id", new QFilter[]{idFilter,statusFilter});
    }

    public DynamicObject[] queryOriginalReviewHelpBillById(String selectProperties, List<Long> pkIds) {
        return reviewHelpBillEntityService.queryOriginalReviewHelpBillById(selectProperties, pkIds);
    }

    public DynamicObject queryOne(String selectProperties, Object pkId) {
        return reviewBillRepository.queryOne(selectProperties, pkId);
    }
    /**
     * Finds the non-deleted review of a nominate bill without filtering by activity, so a review
     * under any activity can match.
     */
    public DynamicObject queryOneByNominateId(String selectProperties, long nominateId) {
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter notDelFilter = new QFilter("reviewstatus", "!=", ReviewStatusEnum.DEL.getReviewStatus());
        return reviewBillRepository.queryOne(selectProperties, new QFilter[]{nominateIdFilter,notDelFilter});
    }

    /**
     * Changes the help bills, not the review bill: every help bill of that review becomes DISCARD.
     */
    public void updateReviewStatus(Long reviewBillId) {
        reviewHelpBillEntityService.updateReviewStatus(reviewBillId);
    }

    public void updateSendMsgTime(Long entryId) {
        reviewHelpBillEntityService.updateSendMsgTime(entryId);
    }

    /**
     * 评议单撤销操作后处理
     */
    @Override
    public Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(Long nominateId, Long activityId) {
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter actIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDelFilter = new QFilter("reviewstatus", "!=", ReviewStatusEnum.DEL.getReviewStatus());
        DynamicObject reviewBill = reviewBillRepository.queryOne("id,billno,reviewstatus,instanceid,handleridtxt",
                new QFilter[]{nominateIdFilter,actIdFilter,notDelFilter});
        // A review still in NOT_TRIGGER is left untouched and the flag stays false. Any other
        // non-deleted state is soft-deleted to DEL and flagged so the caller sends a revoke
        // message. The bill, possibly null, is returned with the flag.
        Boolean needSendMsg = Boolean.FALSE;
        if (reviewBill != null && !ReviewStatusEnum.NOT_TRIGGER.getReviewStatus().equals(reviewBill.getString("reviewstatus"))) {
            // 评议状态非未触发-发送撤销消息
            needSendMsg = Boolean.TRUE;
            reviewBill.set("reviewstatus", ReviewStatusEnum.DEL.getReviewStatus());
            reviewBillRepository.updateDataOne(reviewBill); // 更新状态为已删除
        }
        return Tuple.create(reviewBill, needSendMsg);
    }

    @Override
    public List<DynamicObject> fireTerminateActivity(List<Long> appointBillIds) {
        // 发送终止模板
        List<DynamicObject> terminateSuccessActivityBills = new ArrayList<>(10);

        // Loads every review of the given nominate bills in any status, DEL included. Only
        // BE_REVIEW and IN_REVIEW bills are changed below.
        QFilter nominateIdQFilters = new QFilter("nominatebill", "in", appointBillIds);
        DynamicObject[] reviewBills = reviewBillRepository.query("id,billstatus,auditstatus,reviewstatus,modifier,modifytime,nominatebill,handleridtxt,instanceid",
                                                                 new QFilter[]{nominateIdQFilters});

        List<String> canTerminatedStatusList = Lists.newArrayList(ReviewStatusEnum.BE_REVIEW.getReviewStatus(),
                                                                  ReviewStatusEnum.IN_REVIEW.getReviewStatus());

        if (!HRArrayUtils.isEmpty(reviewBills)) {
            // 更新评议单状态和发送消息
            Date date = new Date();
            long currUserId = RequestContext.get().getCurrUserId();
            // Each bill that can be terminated gets billstatus and auditstatus "F", status
            // TERMINATED, and the shared timestamp and current user. This happens before the
            // handler check. A bill with no handlers is therefore still terminated by the batch
            // update, but it is neither messaged nor added to the returned list.
            Arrays.stream(reviewBills).forEach(reviewBill -> {
                String reviewStatus = reviewBill.getString("reviewstatus");
                if (!canTerminatedStatusList.contains(reviewStatus)) {
                    return;
                }
                reviewBill.set("billstatus", "F");
                reviewBill.set("auditstatus", "F");
                reviewBill.set("reviewstatus", ReviewStatusEnum.TERMINATED.getReviewStatus());
                reviewBill.set("modifytime", date);
                reviewBill.set("modifier", currUserId);

                Long reviewBillId = reviewBill.getLong("id");
                List<Long> handlerIds = billCommonDomainService.getActivityHandlerIds(reviewBill, "handleridtxt");
                long nominateId = reviewBill.getLong("nominatebill.id");
                if (CollectionUtils.isEmpty(handlerIds)) {
                    return;
                }

                // 发送消息
                String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_reviewbill").setParameter("formPkId", String.valueOf(reviewBillId)).builder();
                BosMessageService.sendTemplateMessage(contentUrl, handlerIds, nominateId, "cadm_reviewbill", "cadm_stop", reviewBillId);
                terminateSuccessActivityBills.add(reviewBill);
            });

            // 更新配合单的状态为已终止
            List<Long> reviewIds = Arrays.stream(reviewBills).map(value -> value.getLong("id")).collect(Collectors.toList());
            // Every loaded review id is passed, including bills not terminated here. With
            // TERMINATE, only their help bills still in WAIT are changed, using template
            // cadm_pyzz.
            this.terminateUnHandledReviewCoop(reviewIds, CoopStatusEnum.TERMINATE, "cadm_pyzz");

            // Runs after the help bills are handled and writes every loaded review bill, whether
            // changed or not.
            reviewBillRepository.update(reviewBills);
        }

        return terminateSuccessActivityBills;
    }

    @Override
    public DynamicObject queryActHandlerByNominateId(Long nominateId) {
        return queryOneByNominateId("handler", nominateId);
    }

    /**
     * 评议单废弃/终止后处理配合单
     * @param msgTempNumber 模板编码
     */
    public void terminateUnHandledReviewCoop(List<Long> reviewIds, CoopStatusEnum coopStatusEnum, String msgTempNumber) {
        QFilter reviewIdFilter = new QFilter("review", "in", reviewIds);
        // TERMINATE selects only WAIT help bills. Any other target, such as DISCARD, selects every
        // help bill that is not already DISCARD, including PROCESSED or TERMINATE ones.
        QFilter coopStatusFilter = (coopStatusEnum == CoopStatusEnum.TERMINATE)
                ? new QFilter("coopstatus", "=", CoopStatusEnum.WAIT.getVal())
                : new QFilter("coopstatus", "!=", CoopStatusEnum.DISCARD.getVal());
        DynamicObject[] reviewBills = reviewHelpBillEntityService.query("id,nominatebill,cooperater,coopstatus,modifier,modifytime", new QFilter[]{reviewIdFilter, coopStatusFilter});
        if (!HRArrayUtils.isEmpty(reviewBills)) {
            Date currDate = new Date();
            long currUserId = RequestContext.get().getCurrUserId();

            DynamicObjectCollection reviewColl = new DynamicObjectCollection();
            for (DynamicObject reviewBill : reviewBills) {
                // For DISCARD, every selected help bill qualifies. For any other target, only
                // bills still in WAIT are messaged and changed.
                boolean isDiscard = coopStatusEnum == CoopStatusEnum.DISCARD;
                if (isDiscard || CoopStatusEnum.WAIT.getVal().equals(reviewBill.getString("coopstatus"))) {
                    // 发送消息
                    List<Long> userIds = Lists.newArrayList(reviewBill.getLong("cooperater.id"));
                    Long nominateId = reviewBill.getLong("nominatebill.id");
                    Long reviewHelpBillId = reviewBill.getLong("id");
                    String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_reviewhelpbill").setParameter("formPkId", String.valueOf(reviewHelpBillId)).builder();
                    BosMessageService.sendTemplateMessage(contentUrl, userIds, nominateId, "cadm_reviewhelpbill", msgTempNumber, reviewHelpBillId);

                    reviewBill.set("coopstatus", coopStatusEnum.getVal());
                    reviewBill.set("modifier", currUserId);
                    reviewBill.set("modifytime", currDate);
                    reviewColl.add(reviewBill);
                }
            }
            // Only the help bills changed in the loop are written, in one batch through the help
            // bill service. If none qualified, the update call is skipped.
            if (!reviewColl.isEmpty()) {
                reviewHelpBillEntityService.update(reviewColl.toArray(new DynamicObject[0]));
            }
        }
    }

    public void update(DynamicObject[] reviewBills) {
        reviewBillRepository.update(reviewBills);
    }
}
