/*
 * Drives a dialog for starting a review on one or more appointment review bills. beforeBindData
 * reads the bill ids passed in as the custom parameter "ids" and stores them, serialized, in the
 * page cache. For a single id it also pre-fills reviewers, time limit, topic and points from that
 * bill. When the "donothing_areview" operation succeeds, afterDoOperation asks the parent view to
 * check permission, reads the fields back and reloads the cached ids, so beforeBindData must have
 * run first. It then checks bill status, calls doReview, and returns the failed bill numbers to
 * the parent before closing.
 */
package kd.tdc.cadm.formplugin.web.review;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.bussiness.util.CastUtils;

/**
 * @Description 评议弹窗点击：发起评议按钮
 */

public class ReviewWindowPlugin extends HRDynamicFormBasePlugin {
    private static final ReviewBillApplicationService reviewBillApplicationService = ServiceFactory.getService(ReviewBillApplicationService.class);
    private static final String A_REVIEW = "areview";
    /**
     * 校验当前用户是否有任命评议权限的父表单操作
     */
    private static final String HAS_REVIEW_PERM = "hasreviewperm";
    /**
     * Page-cache key that afterDoOperation reads the ids from; it must stay equal to the literal
     * "pkIds" written in beforeBindData.
     */
    private static final String PK_IDS = "pkIds";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The areview button gets this plugin as its click listener.
        Button btn = getView().getControl(A_REVIEW);
        btn.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        IDataModel model = this.getModel();
        List<Long> pkIds = CastUtils.castList(customParams.get("ids"), Long.class);
        // The ids are kept as a Base64 string because the page cache holds strings;
        // afterDoOperation deserializes them back into a List<Long>.
        getView().getPageCache().put("pkIds", SerializationUtils.serializeToBase64(pkIds));
        // Pre-filling happens only when exactly one bill was passed in; with several ids the
        // dialog opens with its fields unset.
        if (pkIds.size() == 1) {
            // 评议主题、评议要点、评议人员（合作状态不为废弃）、一般评议时限（第一个合作单评议时限）
            DynamicObject[] reviewBills = reviewBillApplicationService.queryReviewBillById("reviewtopic,reviewpoints,cooperateentry.cooperater,cooperateentry.coopsla,cooperateentry.coopstatus", pkIds);
            if (reviewBills == null || reviewBills.length == 0) {
                return;
            }
            DynamicObject reviewBill = reviewBills[0];
            DynamicObjectCollection cooperEntry = reviewBill.getDynamicObjectCollection("cooperateentry");
            // Drops cooperation entries whose status equals the DISCARD value; an entry with a
            // null status is kept, because equals on the enum value returns false for null.
            List<DynamicObject> notDisCardCoopBills = cooperEntry.stream().filter(coopBill -> !CoopStatusEnum.DISCARD.getVal().equals(coopBill.getString("coopstatus"))).collect(Collectors.toList());
            Long[] reviewerIds = new Long[notDisCardCoopBills.size()];
            for (int i = 0; i < notDisCardCoopBills.size(); i++) {
                // Reviewer ids follow entry order and are not de-duplicated, so a cooperater on
                // two active entries appears twice.
                reviewerIds[i] = notDisCardCoopBills.get(i).getLong("cooperater.id");
            }
            model.setValue("reviewer", reviewerIds);
            // The default time limit is taken from the first non-discarded entry. For example,
            // entries [discarded with limit 3, active with limit 5] give 5, and no active entries
            // give 0.
            model.setValue("reviewsla", !notDisCardCoopBills.isEmpty() ? notDisCardCoopBills.get(0).get("coopsla") : 0);
            String reviewTopic = reviewBill.getString("reviewtopic");
            // An empty topic leaves the model's existing value untouched instead of clearing it.
            if (HRStringUtils.isNotEmpty(reviewTopic)) {
                model.setValue("reviewtopic", reviewTopic);
            }
            String reviewPoints = reviewBill.getString("reviewpoints");
            if (HRStringUtils.isNotEmpty(reviewPoints)) {
                model.setValue("reviewpoints", reviewPoints);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Runs only for the review button's operation and only when that operation reported
        // success.
        if (HRStringUtils.equals("donothing_areview", args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // 1.校验权限
            OperationResult hasReviewPerm = this.getView().getParentView().invokeOperation(HAS_REVIEW_PERM);
            if (hasReviewPerm == null || !hasReviewPerm.isSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“任命评议”的“发起评议”权限，请联系管理员。", "ReviewWindowPlugin_2", "tdc-cadm-formplugin"));
                return;
            }
            IDataModel model = this.getModel();
            // 2.获取评议人员、评议要点、评议主题、一般评议时限
            DynamicObjectCollection reviewers = (DynamicObjectCollection) model.getDataEntity().get("reviewer");
            String reviewPoints = (String) model.getValue("reviewpoints");
            String reviewTopic = (String) model.getValue("reviewtopic");
            // The time limit is passed to doReview as a string, whatever its numeric type in the
            // model.
            String reviewSla = model.getValue("reviewsla").toString();
            // 3.从页面缓存获取评议的任命单id
            String pkIdsStr = getView().getPageCache().get(PK_IDS);
            List<Long> pkIds = (List<Long>) SerializationUtils.deSerializeFromBase64(pkIdsStr);
            // Only requires that at least one cached bill is in BE_REVIEW or IN_REVIEW status;
            // doReview still receives the full id list.
            DynamicObject[] dynamicObjects = reviewBillApplicationService.queryReviewBillByIdAndStatus(Arrays.asList(ReviewStatusEnum.BE_REVIEW, ReviewStatusEnum.IN_REVIEW), pkIds);
            if (dynamicObjects.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("单据状态异常。", "ReviewWindowPlugin_3", "tdc-cadm-formplugin"));
                return;
            }
            // 4.发起评议
            Set<String> failedBillNos = reviewBillApplicationService.doReview(pkIds, reviewers, reviewPoints, reviewTopic, reviewSla);
            Map<Object, Object> returnMap = Maps.newHashMap();
            // The parent receives isClose=true together with the failures, and this view then
            // closes itself.
            returnMap.put("isClose", true);
            returnMap.put("failedIds", failedBillNos);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

}
