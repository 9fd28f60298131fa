/*
 * Defines examination bill statuses with their code, category and localized name, and maps codes
 * back to constants. It also decides which codes allow rejection. ExamineBillDomainService writes
 * these codes into the bill status field and filters on "-1" to skip deleted bills.
 */
package kd.tdc.cadm.bussiness.domain.examine.enums;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

public enum ExamineStatusEnum {

    /**
     * -1：已删除
     * 0：未触发
     * 10：待考察
     * 20：考察中
     * 30:考察完成
     * 40：已终止
     */
    DEL("-1", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已删除", "ExamineStatusEnum_5", Constants.TDC_CADM_BUSINESS)),
    /**
     * Deleted "-1", not triggered "0" and terminated "40" all share the INVALID category. Code
     * checks must use the number, not the category.
     */
    NOT_TRIGGER("0", StatusTypeEnum.INVALID, new MultiLangEnumBridge("未触发", "ExamineStatusEnum_0", Constants.TDC_CADM_BUSINESS)),
    TO_BE_EXAMINE("10", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待考察", "ExamineStatusEnum_1", Constants.TDC_CADM_BUSINESS)),
    IN_EXAMINE("20", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("考察中", "ExamineStatusEnum_2", Constants.TDC_CADM_BUSINESS)),
    COMPLETE("30", StatusTypeEnum.COMPLETED, new MultiLangEnumBridge("考察完成", "ExamineStatusEnum_3", Constants.TDC_CADM_BUSINESS)),
    TERMINATED("40", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已终止", "ExamineStatusEnum_4", Constants.TDC_CADM_BUSINESS));

    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;
    private static final Map<String, ExamineStatusEnum> EXAMINE_STATUS_ENUM_MAP = Maps.newHashMapWithExpectedSize(ExamineStatusEnum.values().length);

    ExamineStatusEnum(String number, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.number = number;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    static {
        // Fills the lookup map once after every constant exists; the six codes are distinct.
        for (ExamineStatusEnum item : ExamineStatusEnum.values()) {
            EXAMINE_STATUS_ENUM_MAP.put(item.getNumber(), item);
        }
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    public static ExamineStatusEnum getEnumByVal(String number) {
        return EXAMINE_STATUS_ENUM_MAP.get(number);
    }

    /**
     * 是否可以被驳回
     * <p>
     * 待考察 10 & 考察中 20
     *
     * @return Boolean
     */
    public static boolean canBeRejected(String number) {
        // Compares code strings directly rather than using the map. Only "10" and "20" give true;
        // null or any other code gives false. fireTerminateActivity treats the same pair as
        // terminable.
        return TO_BE_EXAMINE.number.equals(number) || IN_EXAMINE.number.equals(number);
    }

    /**
     * Supplies the resource group name used in every constant's localized text.
     */
    private static class Constants {
        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }
}
