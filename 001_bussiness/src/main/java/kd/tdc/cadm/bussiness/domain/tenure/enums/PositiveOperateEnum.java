/*
 * Defines the four probation-conversion operations, each with a code string and a bridge that
 * supplies its display name. Unlike its sibling enums, it builds the code lookup map with a stream
 * collector in the field initializer, not in a static block.
 */
package kd.tdc.cadm.bussiness.domain.tenure.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * 转正操作
 * 正常转正		10
 * 提前转正  	20
 * 延期转正		30
 * 不予转正  	40
 *
 */
public enum PositiveOperateEnum {

    NORMAL("10",new MultiLangEnumBridge("正常转正", "PositiveOperateEnum_0", Constants.TDC_CADM_BUSINESS)),
    ADVANCED("20",new MultiLangEnumBridge("提前转正", "PositiveOperateEnum_1", Constants.TDC_CADM_BUSINESS)),
    DELAY("30",new MultiLangEnumBridge("延期转正", "PositiveOperateEnum_2", Constants.TDC_CADM_BUSINESS)),
    REFUSE("40",new MultiLangEnumBridge("不予转正", "PositiveOperateEnum_3", Constants.TDC_CADM_BUSINESS));

    PositiveOperateEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    private final String number;
    private final MultiLangEnumBridge bridge;

    /**
     * The merge function keeps the first constant if two ever share a code, so toMap does not
     * throw IllegalStateException on a duplicate key.
     */
    private static final Map<String, PositiveOperateEnum> ENUM_MAP = Arrays.stream(PositiveOperateEnum.values())
            .collect(Collectors.toMap(value -> value.number, value -> value, (v1, v2) -> v1));

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Returns null for unknown or null codes. For example, "20" gives ADVANCED and "50" gives
     * null.
     */
    public static PositiveOperateEnum getEnumByVal(String number) {
        return ENUM_MAP.get(number);
    }

    private static class Constants {

        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }

}
