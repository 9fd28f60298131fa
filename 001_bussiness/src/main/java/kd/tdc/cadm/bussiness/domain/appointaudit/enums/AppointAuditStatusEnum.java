/*
 * Defines the statuses of an appointment audit bill. Each status has a number code, a broader
 * StatusTypeEnum category and a translated display name. The number code is the value written to
 * appoauditstatus. getEnumByVal turns a code back into a constant through a map built once at
 * class load, and getName loads the translated text through MultiLangEnumBridge.
 */
package kd.tdc.cadm.bussiness.domain.appointaudit.enums;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

public enum AppointAuditStatusEnum {
    //已删除， 未触发 （待启动），待审查，审查完成，已终止
    DEL("-1", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已删除", "AppointAuditStatusEnum_4", Constants.TDC_CADM_BUSINESS)),
    NOT_TRIGGER("0", StatusTypeEnum.INVALID, new MultiLangEnumBridge("未触发", "AppointAuditStatusEnum_0", Constants.TDC_CADM_BUSINESS)),
    TO_BE_AUDIT("1", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待审查", "AppointAuditStatusEnum_1", Constants.TDC_CADM_BUSINESS)),
    COMPLETE("2", StatusTypeEnum.COMPLETED, new MultiLangEnumBridge("审查完成", "AppointAuditStatusEnum_2", Constants.TDC_CADM_BUSINESS)),
    TERMINATED("3", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已终止", "AppointAuditStatusEnum_3", Constants.TDC_CADM_BUSINESS))
    ;

    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;
    private static final Map<String, AppointAuditStatusEnum> AUDIT_STATUS_ENUM_MAP;

    static {
        // The map is filled in the static block, which runs after all constants exist. The codes
        // are distinct, so no entry overwrites another.
        AUDIT_STATUS_ENUM_MAP = Maps.newHashMapWithExpectedSize(values().length);
        for (AppointAuditStatusEnum item: values()) {
            AUDIT_STATUS_ENUM_MAP.put(item.getNumber(), item);
        }
    }

    AppointAuditStatusEnum(String number, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.number = number;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() {return statusType;}

    /**
     * A code that matches no constant, such as "4", returns null; so does null.
     */
    public static AppointAuditStatusEnum getEnumByVal(String number) {
        return AUDIT_STATUS_ENUM_MAP.get(number);
    }

    private static class Constants {
        public final static String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }

    /**
     * Only "1" (TO_BE_AUDIT) returns true. Null and every other code return false, because equals
     * is called on the constant's own code.
     */
    public static boolean canBeRejected(String number) {
        return TO_BE_AUDIT.number.equals(number);
    }
}
