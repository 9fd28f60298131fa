/*
 * Gives the person states of a tenure: probation 10, formally in office 30 and left 40, each with
 * a name bridge. Lookup goes through a HashMap filled in the static block, but getEnumByVal first
 * rewrites code 20 to 30.
 */
package kd.tdc.cadm.bussiness.domain.tenure.enums;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * 人员状态
 * 试用期 10
 * 正式在任 30（按编码查询时 20 也视为正式在任）
 * 离任 40
 */
public enum TenureStatusEnum {

    PROBATION("10",new MultiLangEnumBridge("试用期", "TenureStatusEnum_0", Constants.TDC_CADM_BUSINESS)),
    ASSUME("30",new MultiLangEnumBridge("正式在任", "TenureStatusEnum_2", Constants.TDC_CADM_BUSINESS)),
    LEAVE("40",new MultiLangEnumBridge("离任", "TenureStatusEnum_3", Constants.TDC_CADM_BUSINESS));

    private final String number;
    private final MultiLangEnumBridge bridge;

    TenureStatusEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    private static final Map<String, TenureStatusEnum> TENURE_STATUS_ENUM_MAP =
            Maps.newHashMapWithExpectedSize(TenureStatusEnum.values().length);

    static {
        for (TenureStatusEnum item : TenureStatusEnum.values()) {
            TENURE_STATUS_ENUM_MAP.put(item.getNumber(), item);
        }
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public static TenureStatusEnum getEnumByVal(String number) {
        // No constant carries code 20, so "20" is swapped for ASSUME's code before the lookup.
        // getEnumByVal("20") returns ASSUME, whose getNumber then gives "30", so that code does
        // not round-trip. Other unknown codes and null return null.
        return TENURE_STATUS_ENUM_MAP.get("20".equals(number)? ASSUME.getNumber() : number);
    }

    private static class Constants {

        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }
}
