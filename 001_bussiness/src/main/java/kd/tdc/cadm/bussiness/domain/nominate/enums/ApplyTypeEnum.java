/*
 * Distinguishes a normal nomination form (code "0") from a fast one (code "1"), with labels
 * reading no/yes; NominateBillDomainService compares a form's applytype against FAST's code to
 * refuse withdrawal of fast forms.
 */
package kd.tdc.cadm.bussiness.domain.nominate.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * 提名单申请类型
 *
 */
public enum ApplyTypeEnum {

    NORMAL("0", new MultiLangEnumBridge("否", "ApplyTypeEnum_0", Constants.TDC_CADM_BUSINESS)),
    FAST("1", new MultiLangEnumBridge("是", "ApplyTypeEnum_1", Constants.TDC_CADM_BUSINESS));

    private final String val;

    private final MultiLangEnumBridge bridge;

    ApplyTypeEnum(String val, MultiLangEnumBridge bridge) {
        this.val = val;
        this.bridge = bridge;
    }

    /**
     * Returns the code as stored in the form's applytype field.
     */
    public String getVal() {
        return val;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * private constants
     */
    private static class Constants {
        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }

}
