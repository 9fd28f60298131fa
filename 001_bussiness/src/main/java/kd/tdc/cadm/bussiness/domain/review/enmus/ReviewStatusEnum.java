/*
 * Lists the states of a review bill, each with its stored code, a coarse status type and a
 * localized label. It also offers a lookup from code to constant and two predicates that gate
 * rejecting and reviewing. DEL ("-1") is the code the review domain service excludes when it looks
 * for a live review bill, and NOT_TRIGGER, BE_REVIEW, IN_REVIEW and TERMINATED are the states that
 * service moves bills through.
 */
package kd.tdc.cadm.bussiness.domain.review.enmus;

import java.util.Arrays;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * 评议状态枚举
 */
public enum ReviewStatusEnum {
    DEL("-1", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已删除", "ReviewStatusEnum_6", Constants.TDC_CADM_BUSINESS)),
    NOT_TRIGGER("0", StatusTypeEnum.INVALID, new MultiLangEnumBridge("未触发", "ReviewStatusEnum_0", Constants.TDC_CADM_BUSINESS)),
    BE_REVIEW("1", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待评议", "ReviewStatusEnum_1", Constants.TDC_CADM_BUSINESS)),
    IN_REVIEW("2", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("评议中", "ReviewStatusEnum_2", Constants.TDC_CADM_BUSINESS)),
    RESULT_SUBMITTED("4", StatusTypeEnum.COMPLETED, new MultiLangEnumBridge("评议完成", "ReviewStatusEnum_4", Constants.TDC_CADM_BUSINESS)),
    TERMINATED("5", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已终止", "ReviewStatusEnum_5", Constants.TDC_CADM_BUSINESS));

    private final String reviewStatus;

    private final StatusTypeEnum statusType;

    private final MultiLangEnumBridge bridge;

    ReviewStatusEnum(String reviewStatus, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.reviewStatus = reviewStatus;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public String getDesc() {
        return this.bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    public static ReviewStatusEnum getEnumByReviewStatus(String reviewStatus) {
            // Returns the first constant whose code matches, or null when none does. Codes are
            // distinct, so at most one constant can match.
            return Arrays.stream(ReviewStatusEnum.values())
                    .filter(element -> HRStringUtils.equals(element.getReviewStatus(), reviewStatus))
                    .findFirst().orElse(null);

    }


    private static class Constants {
        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";

    }

    /**
     * Only BE_REVIEW ("1") passes, so a review already IN_REVIEW ("2") can no longer be rejected.
     * The comparison runs on the constant's code, so a null number gives false.
     */
    public static boolean canBeRejected(String number) {
        return BE_REVIEW.reviewStatus.equals(number);
    }

    /**
     * Accepts both "1" and "2". A bill stays reviewable after updateReviewStatusAndRate moves it
     * from BE_REVIEW to IN_REVIEW.
     */
    public static boolean canReview(String number) {
        return BE_REVIEW.reviewStatus.equals(number) || IN_REVIEW.reviewStatus.equals(number);
    }



}
