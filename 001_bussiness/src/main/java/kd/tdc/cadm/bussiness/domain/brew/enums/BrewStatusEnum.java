/*
 * Maps the brewing status codes "0", "1" and "2" to waiting, in progress and finished, resolving
 * each localized name through its bridge on every getName call. The static getName(String) scans
 * all constants and returns null for an unknown or null code.
 */
package kd.tdc.cadm.bussiness.domain.brew.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * 酝酿状态枚举类
 */
public enum BrewStatusEnum {
    FORBREW("0", new MultiLangEnumBridge("待酝酿", "BrewStatusEnum_0", Constants.TDC_CADM_BUSINESS)),

    BREWING("1", new MultiLangEnumBridge("酝酿中", "BrewStatusEnum_1", Constants.TDC_CADM_BUSINESS)),

    BREWOVER("2", new MultiLangEnumBridge("酝酿完成", "BrewStatusEnum_2", Constants.TDC_CADM_BUSINESS)),
    ;

    private final String number;

    private final MultiLangEnumBridge bridge;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    BrewStatusEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public static String getName(String number) {
        BrewStatusEnum[] brewStatusEnums = BrewStatusEnum.values();
        for (BrewStatusEnum bs : brewStatusEnums) {
            if (bs.number.equals(number)) {
                return bs.getName();
            }
        }
        return null;
    }

    /**
     * Nested so the constant initializers above can use the key, which a static field of the enum
     * itself would not allow.
     */
    private static class Constants {
        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }
}
