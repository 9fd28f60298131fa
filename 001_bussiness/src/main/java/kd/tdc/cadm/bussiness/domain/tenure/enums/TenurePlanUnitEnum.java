/*
 * Names the units a probation length is measured in (day, month and year), each with a code string
 * and a name bridge. Both lookups scan values() linearly instead of using a map, which is cheap
 * with three constants. getNameByNum returns the display text directly, while getEnumByNum returns
 * the constant itself.
 */
package kd.tdc.cadm.bussiness.domain.tenure.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * 试用期单位
 * 天  10
 * 个月 20
 * 年 30
 */
public enum TenurePlanUnitEnum {

    DAY("10",new MultiLangEnumBridge("天", "TenurePlanUnitEnum_0", Constants.TDC_CADM_BUSINESS)),
    MONTH("20",new MultiLangEnumBridge("个月", "TenurePlanUnitEnum_1", Constants.TDC_CADM_BUSINESS)),
    YEAR("30",new MultiLangEnumBridge("年", "TenurePlanUnitEnum_2", Constants.TDC_CADM_BUSINESS));

    TenurePlanUnitEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    private String number;
    /**
     * The null initializer runs before the constructor body, so the constructor's assignment is
     * the value that remains.
     */
    private MultiLangEnumBridge bridge = null;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public static String getNameByNum(String number) {
        TenurePlanUnitEnum[] planUnitEnums = TenurePlanUnitEnum.values();
        for (TenurePlanUnitEnum planUnitEnum : planUnitEnums) {
            // Calling equals on the constant's code, never on the argument, means a null number
            // matches nothing, and the method returns null instead of throwing.
            if (planUnitEnum.number.equals(number)) {
                return planUnitEnum.getName();
            }
        }
        return null;
    }

    /**
     * Example: getEnumByNum("20") returns MONTH; "40" or null returns null.
     */
    public static TenurePlanUnitEnum getEnumByNum(String number) {
        TenurePlanUnitEnum[] planUnitEnums = TenurePlanUnitEnum.values();
        for (TenurePlanUnitEnum planUnitEnum : planUnitEnums) {
            if (planUnitEnum.number.equals(number)) {
                return planUnitEnum;
            }
        }
        return null;
    }

    private static class Constants {

        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }

}
