/*
 * Coordinates review bills: rejecting them back to the parent activity, and submitting them for
 * review by creating one cooperation row per reviewer and notifying each cooperater with a
 * platform template message. Most methods forward their arguments to ReviewBillDomainService,
 * which is held with the other services in static fields resolved once from ServiceFactory.
 * doReview loads the bills with every cooperateentry field it reads or writes. It splits the bills
 * by ReviewStatusEnum.canReview, discards old rows and appends new ones, and saves. It then reads
 * the saved rows back as help bills so that only the new ones are messaged. sendMessage builds the
 * form link and sends the message, both for discarded rows and for new rows.
 */
package kd.tdc.cadm.bussiness.application.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.entityservice.ReviewHelpBillEntityService;
import kd.tdc.cadm.bussiness.domain.review.service.ReviewBillDomainService;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

public class ReviewBillApplicationService{

    /**
     * These services are shared by every instance because they are static and resolved once when
     * the class loads.
     */
    private static final ReviewBillDomainService reviewBillDomainService = ServiceFactory.getService(ReviewBillDomainService.class);
    private static final ReviewHelpBillEntityService reviewHelpService = ServiceFactory.getService(ReviewHelpBillEntityService.class);
    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    /**
     * 驳回父活动单据
     */
    public void rejectToPreviousBill(DynamicObject[] reviewBills, String rejectComment) {
        // Workflow instance ids are collected in the order of reviewBills. An empty array gives an
        // empty list, which is still passed to batchRejectTask.
        List<Long> insIds = Arrays.stream(reviewBills).map(
                item -> item.getLong("instanceid")
        ).collect(Collectors.toList());
        // Tasks are rejected before the bills are saved and before their cooperation rows are
        // terminated. If batchRejectTask throws, neither step below runs.
        ACTV_SERVICE.batchRejectTask(insIds, rejectComment);

        // Saves the bills in the state the caller passed in; this method sets no fields on them.
        reviewBillDomainService.update(reviewBills);
        List<Long> reviewIds = Arrays.stream(reviewBills).map(
                item -> item.getLong("id")
        ).collect(Collectors.toList());
        // Cooperation rows of the rejected bills that are still unhandled are terminated through
        // the domain service, which is given the "cadm_pyzz" message template.
        terminateUnHandledReviewCoop(reviewIds, CoopStatusEnum.TERMINATE, "cadm_pyzz");
    }


    /**
     * 评议指针提交， 更新子活动状态, 创建一条子活动数据 （审查协办单），发送消息
     * 评议子活动状态
     * @param pkIds 选中要提交的评议指针单id
     * @param reviewers 协作人
     * @param reviewPoints 评议指针
     * @param reviewTopic 评议议题
     * @param reviewSla 协办sla
     * @return 评议指针不处于待评议状态 评议指针单号
     */
    public Set<String> doReview (List<Long> pkIds, DynamicObjectCollection reviewers, String reviewPoints, String reviewTopic, String reviewSla) {
        // The select list names every header and cooperateentry field that the loop below reads or
        // sets, so the update further down saves those fields from this one load.
        DynamicObject[] reviewBills = reviewBillDomainService.queryReviewBillById("id,billno,reviewstatus," +
                "coopcomprate,reviewpassrate,cooperateentry.coopstatus,cooperateentry.coopcreatetime,cooperateentry.cooperater," +
                "cooperateentry.entryperson,cooperateentry.revresult,cooperateentry.entrynominatebill," +
                "cooperateentry.entrycreator,cooperateentry.coopsla,modifier,modifytime,reviewtopic,reviewpoints,person,nominatebill", pkIds);
        // 当前评议指针状态为待评议的单据
        List<DynamicObject> canReviewBills = Arrays.stream(reviewBills)
                .filter(reviewBill -> ReviewStatusEnum.canReview(reviewBill.getString("reviewstatus")))
                .collect(Collectors.toList());
        // 当前评议指针状态不为待评议的单据
        Set<String> failedBillNos = Arrays.stream(reviewBills)
                .filter(reviewBill -> !ReviewStatusEnum.canReview(reviewBill.getString("reviewstatus")))
                .map(reviewBill -> reviewBill.getString("billno"))
                .collect(Collectors.toSet());

        // One timestamp and one user id are shared by every new row and every header update in
        // this call. All rows from one submit therefore carry the same create time.
        Date currDate = new Date();
        long currUserId = RequestContext.get().getCurrUserId();

        // 遍历待评议的单据 更新单据状态
        if (!CollectionUtils.isEmpty(canReviewBills)) {
            // Ids of the bills saved below. Their help bills are looked up with these ids after
            // the save.
            List<Long> sendMessageIds = Lists.newArrayList();
            // Ids of the cooperation rows that existed before this submit. Rows added below are
            // not in this list, which lets the message step tell them apart.
            List<Long> oldEntryIds = Lists.newArrayList();
            canReviewBills.forEach(canReviewBill -> {
                DynamicObjectCollection entry = canReviewBill.getDynamicObjectCollection("cooperateentry");
                // Collected before any row is discarded or added. For example, if a bill had rows
                // 1 and 2 and the later query returns rows 1, 2 and 3, only row 3 gets a
                // new-review message.
                entry.forEach(oldRow -> oldEntryIds.add(oldRow.getLong("id")));
                // Only a bill that is already IN_REVIEW has its existing rows discarded. A bill in
                // another reviewable status keeps its old rows unchanged, though they still
                // receive no new-review message.
                String reviewStatus = canReviewBill.getString("reviewstatus");
                // 评议指针单状态为评议中
                if (ReviewStatusEnum.IN_REVIEW.getReviewStatus().equals(reviewStatus)) {
                    // 子活动全部作废
                    entry.forEach(entryRow -> {
                        // Rows already in DISCARD are skipped, so a repeated submit sends no
                        // second rejection message for them. The row itself is passed to
                        // sendMessage, which reads the nominate id through "entrynominatebill.id".
                        if (!CoopStatusEnum.DISCARD.getVal().equals(entryRow.getString("coopstatus"))) {
                            // 发送驳回消息
                            sendMessage(entryRow, "entrynominatebill.id", "cadm_bh");
                            entryRow.set("coopstatus", CoopStatusEnum.DISCARD.getVal());
                        }
                    });
                }
                // 给每个评议人创建子活动数据
                reviewers.forEach(reviewer -> {
                            // Each reviewer adds one WAIT row to every bill; 2 bills and 3
                            // reviewers give six new rows. A duplicate reviewer gives a duplicate
                            // row, and an empty reviewers collection adds none.
                            DynamicObject entryDy = entry.addNew();
                            entryDy.set("coopstatus", CoopStatusEnum.WAIT.getVal());
                            entryDy.set("coopcreatetime", currDate);
                            // The cooperater is the base data object in the reviewer row's
                            // "fbasedataid" field.
                            entryDy.set("cooperater", reviewer.getDynamicObject("fbasedataid"));
                            entryDy.set("coopsla", reviewSla);
                            entryDy.set("entryperson", canReviewBill.get("person"));
                            entryDy.set("entrynominatebill", canReviewBill.get("nominatebill"));
                            entryDy.set("entrycreator", currUserId);
                        });

                // 更新单据主表信息
                canReviewBill.set("modifier", currUserId);
                // The rest of the header is overwritten, including the topic and points of a bill
                // that was already in review.
                canReviewBill.set("modifytime", currDate);
                canReviewBill.set("reviewtopic", reviewTopic);
                canReviewBill.set("reviewpoints", reviewPoints);
                // Both rates are reset to "0%" on every submit, including a resubmit of a bill
                // already in review.
                canReviewBill.set("coopcomprate", "0%");
                canReviewBill.set("reviewpassrate", "0%");
                // Moving the status to IN_REVIEW means the next submit of the same bill takes the
                // discard branch above.
                canReviewBill.set("reviewstatus", ReviewStatusEnum.IN_REVIEW.getReviewStatus());

                // The bill id is recorded after all of its rows are added, so the message query
                // below covers every row of this bill.
                sendMessageIds.add(canReviewBill.getLong("id"));
            });

            // The query below reads the rows back from the help bill entity by review id, so it
            // has to run after this save.
            reviewBillDomainService.update(canReviewBills.toArray(new DynamicObject[0]));

            // 发送评议消息
            DynamicObject[] sendMessageBills = reviewHelpService.query("id,billno,nominatebill,cooperater", new QFilter[]{
                    new QFilter("review", "in", sendMessageIds)
            });
            // One "cadm_xz" message is sent for each help bill added above; rows that existed
            // before this submit get none. If none are found, nothing is sent.
            Arrays.stream(sendMessageBills).filter(sendMessageBill -> !oldEntryIds.contains(sendMessageBill.getLong("id"))).forEach(sendMessageBill -> {
                // Help bills carry the nominate bill as "nominatebill", while the entry rows
                // passed in the discard branch use "entrynominatebill".
                sendMessage(sendMessageBill, "nominatebill.id", "cadm_xz");
            });
        }
        // Holds only the bill numbers that canReview rejected. An empty set means every bill that
        // was found was submitted. Ids in pkIds that match no bill appear in neither group.
        return failedBillNos;
    }

    /**
     * 发送消息
     */
    private void sendMessage(DynamicObject reviewHelpBill, String nominateKey, String msgTempNumber) {
        //提名单id
        Long nominateId=reviewHelpBill.getLong(nominateKey);
        //发送通知消息
        Long reviewHelpBillId = reviewHelpBill.getLong("id");
        // The cooperater is the only recipient of the message.
        Long cooperaterId = reviewHelpBill.getLong("cooperater.id");
        // The link opens the cadm_reviewhelpbill form, with formPkId set to the id of the row or
        // help bill.
        String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_reviewhelpbill").setParameter("formPkId", String.valueOf(reviewHelpBillId)).builder();
        BosMessageService.sendTemplateMessage(contentUrl, Lists.newArrayList(cooperaterId), nominateId,
                "cadm_reviewhelpbill", msgTempNumber, reviewHelpBillId);
    }

    /**
     * This and the methods below pass their arguments unchanged to the domain service and return
     * its result.
     */
    public DynamicObject[] getOriginalReviewBillById(String selectProperties, List<Long> pkIds) {
        return reviewBillDomainService.queryOriginalReviewBillById(selectProperties, pkIds);
    }

    public DynamicObject[] queryReviewBillById(String selectProperties, List<Long> pkIds) {
        return reviewBillDomainService.queryReviewBillById(selectProperties, pkIds);
    }
    public DynamicObject[] queryReviewBillByIdAndStatus(List<ReviewStatusEnum> reviewStatusEnumList, List<Long> pkIds) {
        return reviewBillDomainService.queryReviewBillByIdAndStatus(reviewStatusEnumList, pkIds);
    }
    
    public DynamicObject[] getOriginalReviewHelpBillById(String selectProperties, List<Long> pkIds) {
        return reviewBillDomainService.queryOriginalReviewHelpBillById(selectProperties, pkIds);
    }    

    public DynamicObject queryOne(String selectProperties, Object pkId) {
        return reviewBillDomainService.queryOne(selectProperties, pkId);
    }

    public DynamicObject getOneByNominateId(String selectProperties, long nominateId) {
        return reviewBillDomainService.queryOneByNominateId(selectProperties, nominateId);
    }
    public void updateReviewStatusAndRate(Long reviewId) {
        reviewBillDomainService.updateReviewStatusAndRate(reviewId);
    }
    public void updateSendMsgTime(Long entryId) {
        reviewBillDomainService.updateSendMsgTime(entryId);
    }
    /**
     * rejectToPreviousBill calls this with CoopStatusEnum.TERMINATE and the "cadm_pyzz" template.
     */
    public void terminateUnHandledReviewCoop(List<Long> reviewIds, CoopStatusEnum coopStatusEnum, String msgTempNumber) {
        reviewBillDomainService.terminateUnHandledReviewCoop(reviewIds, coopStatusEnum, msgTempNumber);
    }




}
