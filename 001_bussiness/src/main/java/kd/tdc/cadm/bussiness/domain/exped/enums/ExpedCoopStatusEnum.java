/*
 * Lists the four statuses of a cooperation party, each with a stored number code ("10" to "40")
 * and a name loaded in the user's language through MultiLangEnumBridge. Lookups map a stored code
 * back to its constant, and isViewStatus marks the statuses that count as finished.
 */
package kd.tdc.cadm.bussiness.domain.exped.enums;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

public enum ExpedCoopStatusEnum {
    /**
     * 待处理
     */
    TO_BE_HANDLED("10", new MultiLangEnumBridge("待处理", "ExpedCoopStatusEnum_1", "tdc-cadm-business")),
    /**
     * 已完成
     */
    COMPLETED("20", new MultiLangEnumBridge("已完成", "ExpedCoopStatusEnum_2", "tdc-cadm-business")),
    /**
     * 已终止
     */
    TERMINATED("30", new MultiLangEnumBridge("已终止", "ExpedCoopStatusEnum_3", "tdc-cadm-business")),
    /**
     * 已废弃
     */
    ABANDONED("40", new MultiLangEnumBridge("已废弃", "ExpedCoopStatusEnum_4", "tdc-cadm-business"));

    private final String number;
    private final MultiLangEnumBridge bridge;

    /**
     * Built once in the static block from every constant, keyed by number; if two constants shared
     * a number, the first would win.
     */
    private static final Map<String, ExpedCoopStatusEnum> ENUM_MAP;
    private static final List<String> viewStatus;

    static {
        ENUM_MAP = Arrays.stream(values())
                .collect(Collectors.toMap(value -> value.number, value -> value, (v1, v2) -> v1));
        // Holds every status except TO_BE_HANDLED, so isViewStatus("20") is true and
        // isViewStatus("10") is false.
        viewStatus = Lists.newArrayList(COMPLETED.number, ABANDONED.number, TERMINATED.number);
    }

    ExpedCoopStatusEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Reads the localized name each time through the bridge instead of caching one string.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Returns null for a number that matches no constant, for example "50".
     */
    public static ExpedCoopStatusEnum getEnumByVal(String number) {
        return ENUM_MAP.get(number);
    }

    public static boolean isViewStatus(String number) {
        return viewStatus.contains(number);
    }
}
