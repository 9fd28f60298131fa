/*
 * Holds the five conversion statuses of a tenure record, from 10 waiting through 50 refused, as
 * code strings plus bridges for their names. Once the constants exist, the static block indexes
 * their codes into a HashMap, which getEnumByVal reads. TenureDomainService filters on
 * INEFFECTIVE's code to find records whose conversion is waiting to take effect.
 */
package kd.tdc.cadm.bussiness.domain.tenure.enums;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * 转正状态
 * 待转正		 10
 * 转正待生效 20
 * 延期转正 	30
 * 已转正	 40
 * 不予转正	 50
 */
public enum PositiveStatusEnum {

    TODO("10",new MultiLangEnumBridge("待转正", "PositiveStatusEnum_0", Constants.TDC_CADM_BUSINESS)),
    INEFFECTIVE("20",new MultiLangEnumBridge("转正待生效", "PositiveStatusEnum_1", Constants.TDC_CADM_BUSINESS)),
    DELAY("30",new MultiLangEnumBridge("延期转正", "PositiveStatusEnum_2", Constants.TDC_CADM_BUSINESS)),
    DONE("40",new MultiLangEnumBridge("已转正", "PositiveStatusEnum_3", Constants.TDC_CADM_BUSINESS)),
    /**
     * Codes do not line up with PositiveOperateEnum: refusal is 40 there but 50 here, so an
     * operation code cannot be reused as a status code.
     */
    REFUSE("50",new MultiLangEnumBridge("不予转正", "PositiveStatusEnum_4", Constants.TDC_CADM_BUSINESS));

    private final String number;
    private final MultiLangEnumBridge bridge;

    PositiveStatusEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    private static final Map<String, PositiveStatusEnum> POSITIVE_STATUS_ENUM_MAP =
            Maps.newHashMapWithExpectedSize(PositiveStatusEnum.values().length);

    static {
        for (PositiveStatusEnum item : PositiveStatusEnum.values()) {
            POSITIVE_STATUS_ENUM_MAP.put(item.getNumber(), item);
        }
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Null or unmatched codes return null; e.g. "20" gives INEFFECTIVE, "60" gives null.
     */
    public static PositiveStatusEnum getEnumByVal(String number) {
        return POSITIVE_STATUS_ENUM_MAP.get(number);
    }

    private static class Constants {

        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }
}
