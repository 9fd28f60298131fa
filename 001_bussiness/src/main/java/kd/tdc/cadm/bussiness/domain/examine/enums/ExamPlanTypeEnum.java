/*
 * Defines the two examination plan types, "10" and "20", each with a localized name, and maps
 * codes back to constants.
 */
package kd.tdc.cadm.bussiness.domain.examine.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

public enum ExamPlanTypeEnum {

    APPOINT_EXAM("10", new MultiLangEnumBridge("任命考察", "ExamPlanTypeEnum_0", "tdc-cadm-business")),
    POSITIVE_EXAM("20", new MultiLangEnumBridge("转正考察", "ExamPlanTypeEnum_1", "tdc-cadm-business"));

    private final String number;

    private final MultiLangEnumBridge bridge;
    /**
     * Built from values() at class load. On a duplicate code the first constant would be kept, so
     * getEnumByVal returns null only for codes not listed.
     */
    private static final Map<String, ExamPlanTypeEnum> ENUM_MAP = Arrays.stream(ExamPlanTypeEnum.values())
            .collect(Collectors.toMap(ExamPlanTypeEnum::getNumber, value -> value, (v1, v2) -> v1));

    ExamPlanTypeEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public static ExamPlanTypeEnum getEnumByVal(String number) {
        return ENUM_MAP.get(number);
    }
}
