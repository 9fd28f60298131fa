/*
 * Lists the five exam statuses, each pairing a two-digit code string with a bridge that yields its
 * display name. Once all constants exist, the static block indexes every one by code into a
 * HashMap. getEnumByVal reads from that map, so a lookup is a single hash probe instead of a scan.
 */
package kd.tdc.cadm.bussiness.domain.tenure.enums;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * 考察状态
 * 10	未考察
 * 20	待启动
 * 30	考察中
 * 40	考察完成
 * 50	考察终止
 */
public enum ExamStatusEnum {

    NOT("10",new MultiLangEnumBridge("未考察", "ExamStatusEnum_0", Constants.TDC_CADM_BUSINESS)),
    TODO("20",new MultiLangEnumBridge("待启动", "ExamStatusEnum_1", Constants.TDC_CADM_BUSINESS)),
    DOING("30",new MultiLangEnumBridge("考察中", "ExamStatusEnum_2", Constants.TDC_CADM_BUSINESS)),
    FINISH("40",new MultiLangEnumBridge("考察完成", "ExamStatusEnum_3", Constants.TDC_CADM_BUSINESS)),
    TERMINAL("50",new MultiLangEnumBridge("考察终止", "ExamStatusEnum_4", Constants.TDC_CADM_BUSINESS));

    private final String number;
    private final MultiLangEnumBridge bridge;

    ExamStatusEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    /**
     * Sized for the five constants. If a duplicate code were added, put would overwrite the
     * earlier constant without any error.
     */
    private static final Map<String, ExamStatusEnum> EXAM_STATUS_ENUM_MAP =
            Maps.newHashMapWithExpectedSize(ExamStatusEnum.values().length);

    static {
        for (ExamStatusEnum item : ExamStatusEnum.values()) {
            EXAM_STATUS_ENUM_MAP.put(item.getNumber(), item);
        }
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Example: getEnumByVal("30") returns DOING, while "60" or null return null, so callers must
     * check the result before calling getName.
     */
    public static ExamStatusEnum getEnumByVal(String number) {
        return EXAM_STATUS_ENUM_MAP.get(number);
    }

    private static class Constants {

        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }
}
