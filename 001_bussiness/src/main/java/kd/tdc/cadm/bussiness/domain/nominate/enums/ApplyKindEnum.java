/*
 * Enumerates the two application kinds, each pairing a stored code ("10" or "20") with a
 * multilingual label. getName resolves the label through the bridge on every call, so the text
 * follows the language in effect at that moment.
 */
package kd.tdc.cadm.bussiness.domain.nominate.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * 审批类型
 *
 */
public enum ApplyKindEnum {

    APPOINT("10", new MultiLangEnumBridge("任免申请", "ApplyKindEnum_0", Constants.TDC_CADM_BUSINESS)),
    DISMISS("20",new MultiLangEnumBridge("免职申请", "ApplyKindEnum_1", Constants.TDC_CADM_BUSINESS)) ;

    private final String number;

    private final MultiLangEnumBridge bridge;

    ApplyKindEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * private constants
     */
    private static class Constants {
        /**
         * Resource project key shared by every label in this enum.
         */
        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }

    
}
