/*
 * Maps each exam result code string to an enum constant and its display name. A static HashMap
 * keyed by code is filled once when the enum class initializes, and getEnumByVal looks codes up in
 * it. getName asks the bridge for the text on every call instead of storing it in the constant.
 */
package kd.tdc.cadm.bussiness.domain.tenure.enums;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * 考察结果
 * 10  优秀
 * 20  良好
 * 30  一般
 * 40  不合格
 */
public enum ExamResultEnum {

    EXCELLENT("10",new MultiLangEnumBridge("优秀", "ExamResultEnum_0", Constants.TDC_CADM_BUSINESS)),
    GOOD("20",new MultiLangEnumBridge("良好", "ExamResultEnum_1", Constants.TDC_CADM_BUSINESS)),
    NO_BAD("30",new MultiLangEnumBridge("一般", "ExamResultEnum_2", Constants.TDC_CADM_BUSINESS)),
    FAIL("40",new MultiLangEnumBridge("不合格", "ExamResultEnum_3", Constants.TDC_CADM_BUSINESS));

    private final String number;
    private final MultiLangEnumBridge bridge;

    ExamResultEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    /**
     * Declared after the constants, so it is still null while their constructors run; only the
     * static block below may fill it.
     */
    private static final Map<String, ExamResultEnum> EXAM_RESULT_ENUM_MAP =
            Maps.newHashMapWithExpectedSize(ExamResultEnum.values().length);

    static {
        for (ExamResultEnum item : ExamResultEnum.values()) {
            EXAM_RESULT_ENUM_MAP.put(item.getNumber(), item);
        }
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Returns null for any code outside 10, 20, 30 and 40, null included, because a HashMap lookup
     * of a missing key yields null.
     */
    public static ExamResultEnum getEnumByVal(String number) {
        return EXAM_RESULT_ENUM_MAP.get(number);
    }

    private static class Constants {

        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }
}
