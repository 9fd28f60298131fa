/*
 * Lists the states of a cooperation record. Each constant pairs a stored string code with a coarse
 * status type and a localized label. getEnumByVal maps a stored code back to its constant.
 */
package kd.tdc.cadm.bussiness.domain.review.enmus;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * 配合状态枚举
 */
public enum CoopStatusEnum {

    /**
     * Codes are compared as text. DISCARD and TERMINATE both map to INVALID, so the status type
     * alone cannot tell them apart.
     */
    DISCARD("3", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已废弃", "CoopStatusEnum_3", Constants.TDC_CADM_BUSINESS)),
    WAIT("0", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待处理", "CoopStatusEnum_0", Constants.TDC_CADM_BUSINESS)),
    PROCESSED("1", StatusTypeEnum.COMPLETED, new MultiLangEnumBridge("已完成", "CoopStatusEnum_1", Constants.TDC_CADM_BUSINESS)),
    TERMINATE("2", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已终止", "CoopStatusEnum_2", Constants.TDC_CADM_BUSINESS));

    private final String val;

    private final StatusTypeEnum statusType;

    private final MultiLangEnumBridge bridge;

    CoopStatusEnum(String val, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.val = val;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() { return statusType; }

    /**
     * 通过编码获取枚举
     */
    public static CoopStatusEnum getEnumByVal(String val) {
        // Scans all four constants and calls equals on each constant's code, so an unknown or null
        // code returns null rather than throwing.
        for (CoopStatusEnum enumItem : values()) {
            if (enumItem.getVal().equals(val)) {
                return enumItem;
            }
        }
        return null;
    }

    private static class Constants {
        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }
}
