/*
 * Lists the statuses of an issue bill. Each status has a stored code, a coarse StatusTypeEnum
 * category and a localized display name loaded through MultiLangEnumBridge. Static helpers map a
 * stored code back to its constant and tell whether a code allows rejection.
 */
package kd.tdc.cadm.bussiness.domain.issue.enums;

import java.util.Arrays;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * 下发状态
 */
public enum IssueStatusEnum {

    /**
     * The code "-1" marks a deleted bill; the issue-bill queries filter it out with issuestatus !=
     * "-1".
     */
    DEL("-1", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已删除", "IssueStatusEnum_4", "tdc-cadm-business")),
    UN_TRIGGER("10", StatusTypeEnum.INVALID, new MultiLangEnumBridge("未触发", "IssueStatusEnum_0", "tdc-cadm-business")),
    TOBE_ISSUE("20", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待签发", "IssueStatusEnum_1", "tdc-cadm-business")),
    HAS_ISSUED("30", StatusTypeEnum.COMPLETED, new MultiLangEnumBridge("签发完成", "IssueStatusEnum_2", "tdc-cadm-business")),
    TERMINATED("40", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已终止", "IssueStatusEnum_3", "tdc-cadm-business")),
    ;

    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    IssueStatusEnum(String number, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.number = number;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The name is loaded at call time, so it follows the current language.
     */
    public String getStatusName() {
        return bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    private static class Constants {
        // 多语言枚举的翻译文件
        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }

    /**
     * 根据单据状态获取单据枚举
     *
     * @param status 单据状态
     * @return 单据枚举
     */
    public static IssueStatusEnum getEnumByStatus(String status) {
        // Scans the constants in declaration order and returns null when no code matches status.
        return Arrays.stream(IssueStatusEnum.values())
                .filter(e -> HRStringUtils.equals(e.getNumber(), status))
                .findFirst()
                .orElse(null);
    }

    /**
     * 是否能驳回
     *
     * @param number 状态编码
     * @return 是否
     */
    public static boolean canBeRejected(String number) {
        // Only "20" (TOBE_ISSUE) passes. equals is called on the constant's code, so a null number
        // gives false without throwing.
        return TOBE_ISSUE.number.equals(number);
    }

}
