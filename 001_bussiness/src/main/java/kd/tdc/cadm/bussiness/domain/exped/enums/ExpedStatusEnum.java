/*
 * Lists the five overall statuses of an examination, from not examined ("10") to terminated
 * ("50"), each with a stored number code and a localized name from MultiLangEnumBridge. A code
 * lookup map and a view-status list are built once in the static block. Only complete and
 * terminated count as view statuses.
 */
package kd.tdc.cadm.bussiness.domain.exped.enums;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

public enum ExpedStatusEnum {
    /**
     * 未考察
     */
    NOT("10", new MultiLangEnumBridge("未考察", "ExamStatusEnum_0", "tdc-cadm-business")),
    /**
     * 待启动
     */
    TO_BE_EXAMINE("20", new MultiLangEnumBridge("待启动", "ExpedStatusEnum_1", "tdc-cadm-business")),
    /**
     * 考察中
     */
    IN_EXAMINE("30", new MultiLangEnumBridge("考察中", "ExpedStatusEnum_2", "tdc-cadm-business")),
    /**
     * 考察完成
     */
    COMPLETE("40", new MultiLangEnumBridge("考察完成", "ExpedStatusEnum_3", "tdc-cadm-business")),
    /**
     * 考察终止
     */
    TERMINATED("50", new MultiLangEnumBridge("考察终止", "ExpedStatusEnum_4", "tdc-cadm-business"));

    private final String number;
    private final MultiLangEnumBridge bridge;

    /**
     * Maps each number to its constant. The merge function keeps the first constant if two ever
     * share a number.
     */
    private static final Map<String, ExpedStatusEnum> ENUM_MAP;
    private static final List<String> viewStatus;

    static {
        ENUM_MAP = Arrays.stream(values())
                .collect(Collectors.toMap(value -> value.number, value -> value, (v1, v2) -> v1));
        // Only the two end states are listed, so isViewStatus("30") for an examination in progress
        // returns false, while "40" and "50" return true.
        viewStatus = Lists.newArrayList(COMPLETE.number,TERMINATED.number);
    }

    ExpedStatusEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Loads the name from the bridge on every call, so it follows the current language.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Returns null when no constant has the given number, for example "60".
     */
    public static ExpedStatusEnum getEnumByVal(String number) {
        return ENUM_MAP.get(number);
    }

    public static boolean isViewStatus(String number) {
        return viewStatus.contains(number);
    }

}
