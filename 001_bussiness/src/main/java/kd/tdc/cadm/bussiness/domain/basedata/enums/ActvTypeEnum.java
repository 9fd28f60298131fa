/*
 * Maps activity type codes "0" and "1" to localized display names. Each constant pairs a code with
 * a MultiLangEnumBridge whose text is loaded on every getName call, and the static getName looks a
 * constant up by its code.
 */
package kd.tdc.cadm.bussiness.domain.basedata.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * 活动类型
 */
public enum ActvTypeEnum {
    // 内部活动
    INTEGRATEACTV("0", new MultiLangEnumBridge("内部活动","ActvTypeEnum_0", Constants.TDC_CADM_BUSINESS)),
    // 系统活动
    SYSTEMACTV("1",new MultiLangEnumBridge("系统活动", "ActvTypeEnum_1", Constants.TDC_CADM_BUSINESS));
    private final String number;

    private final MultiLangEnumBridge bridge;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    ActvTypeEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    /**
     * Scans values() in order; an unknown or null code matches nothing and yields null.
     */
    public static String getName(String number) {
        ActvTypeEnum[] actvTypeEnums = values();
        for (ActvTypeEnum actvTypeEnum : actvTypeEnums) {
            if (actvTypeEnum.number.equals(number)) {
                return actvTypeEnum.getName();
            }
        }
        return null;
    }

    private static class Constants {
        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }
}
