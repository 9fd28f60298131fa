/*
 * Lists the statuses an examination coop can have, each with a code, a status category and a
 * localized name. Codes are resolved back to constants through a map filled once when the enum
 * loads.
 */
package kd.tdc.cadm.bussiness.domain.examine.enums;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * 考察合作方状态枚举
 **/
public enum ExamCoopStatusEnum {



    /**
     * Discarded "40" and terminated "30" both fall in the INVALID category, so the category alone
     * cannot tell them apart. Declaration order does not follow the codes.
     */
    DISCARD("40", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已废弃", "ExamCoopStatusEnum_0", "tdc-cadm-business")),

    TO_BE_HANDLED("10", StatusTypeEnum.UNDERWAY,  new MultiLangEnumBridge("待处理", "ExamCoopStatusEnum_1", "tdc-cadm-business")),

    COMPLETED("20", StatusTypeEnum.COMPLETED,  new MultiLangEnumBridge("已完成", "ExamCoopStatusEnum_2", "tdc-cadm-business")),

    TERMINATED("30", StatusTypeEnum.INVALID,  new MultiLangEnumBridge("已终止", "ExamCoopStatusEnum_3", "tdc-cadm-business"));

    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;
    private static final Map<String, ExamCoopStatusEnum> COOP_STATUS_ENUM_MAP = Maps.newHashMapWithExpectedSize(ExamCoopStatusEnum.values().length);

    ExamCoopStatusEnum(String number,StatusTypeEnum statusType,MultiLangEnumBridge bridge) {
        this.number = number;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    static {
        // Runs after all constants and the map field exist, because static initializers run in
        // textual order. The four codes are distinct, so no entry is overwritten.
        for (ExamCoopStatusEnum item : ExamCoopStatusEnum.values()) {
            COOP_STATUS_ENUM_MAP.put(item.getNumber(), item);
        }
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // Loads the localized text on each call instead of caching it.
        return bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    /**
     * Returns null for a null code or any code outside "10", "20", "30" and "40".
     */
    public static ExamCoopStatusEnum getEnumByVal(String number) {
        return COOP_STATUS_ENUM_MAP.get(number);
    }
}
