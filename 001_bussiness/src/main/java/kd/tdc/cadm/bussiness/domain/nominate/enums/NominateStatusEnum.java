/*
 * Lists the nomination states of a form by stored code, from draft ("0") through awaiting
 * resubmission and submitted to terminated ("3"), each with a multilingual label. getEnumByVal
 * maps a stored code back to its constant by scanning all constants.
 */
package kd.tdc.cadm.bussiness.domain.nominate.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * 提名状态
 *
 */
public enum NominateStatusEnum {

    WAIT_NOMINATE("0", new MultiLangEnumBridge("暂存", "NominateStatusEnum_0", Constants.TDC_CADM_BUSINESS)),
    RESUBMIT_NOMINATE("1", new MultiLangEnumBridge("待重新提交", "NominateStatusEnum_1", Constants.TDC_CADM_BUSINESS)),
    SUCCESS_NOMINATE("2", new MultiLangEnumBridge("已提交", "NominateStatusEnum_2", Constants.TDC_CADM_BUSINESS)),
    TERMINATE_NOMINATE("3",  new MultiLangEnumBridge("已终止", "NominateStatusEnum_3", Constants.TDC_CADM_BUSINESS));

    private final String val;

    private final MultiLangEnumBridge bridge;

    NominateStatusEnum(String val, MultiLangEnumBridge bridge) {
        this.val = val;
        this.bridge = bridge;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return bridge.loadKDString();
    }


    /**
     * 根据值获取枚举
     */
    public static NominateStatusEnum getEnumByVal(String val) {
        // A null code short-circuits to null instead of being compared.
        if (val  == null) {
            return null;
        }
        // Linear scan over the four constants; "1" yields RESUBMIT_NOMINATE, and any code not
        // listed falls through to null.
        for (NominateStatusEnum nominateStatusEnum : values()) {
            if (nominateStatusEnum.val.equals(val)) {
                return nominateStatusEnum;
            }
        }
        return null;
    }

    /**
     * private constants
     */
    private static class Constants {
        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }

}
