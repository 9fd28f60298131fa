/*
 * Lists the appointment states of a nomination form, each with the code stored on the form, a
 * coarser StatusTypeEnum bucket and a multilingual label. A static map keyed by code gives
 * constant-time lookup from a stored value back to its constant. Waiting and in-process both map
 * to UNDERWAY, so callers that need the exact state must compare codes rather than status types.
 */
package kd.tdc.cadm.bussiness.domain.nominate.enums;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * 提名单任免状态
 *
 */
public enum AppointStatusEnum {

    WAIT_APPOINT("0", StatusTypeEnum.UNDERWAY,new MultiLangEnumBridge("待任免", "AppointStatusEnum_0", Constants.TDC_CADM_BUSINESS)),
    ING_APPOINT("1",  StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("任免流程中", "AppointStatusEnum_1", Constants.TDC_CADM_BUSINESS)),
    SUCCESS_APPOINT("2",  StatusTypeEnum.COMPLETED,new MultiLangEnumBridge("任免完成", "AppointStatusEnum_2", Constants.TDC_CADM_BUSINESS)),
    TERMINATE_APPOINT("3", StatusTypeEnum.INVALID,new MultiLangEnumBridge("任免终止", "AppointStatusEnum_3", Constants.TDC_CADM_BUSINESS));

    private final String val;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    /**
     * Filled by the static block below; the enum constants are constructed before this initializer
     * runs, so values() is already complete here.
     */
    private static final Map<String, AppointStatusEnum> APPOINT_STATUS_ENUM_MAP = Maps.newHashMapWithExpectedSize(values().length);
    static {
        for (AppointStatusEnum item : values()) {
            APPOINT_STATUS_ENUM_MAP.put(item.getVal(), item);
        }
    }

    AppointStatusEnum(String val, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.val = val;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    /**
     * 根据值获取枚举
     */
    public static AppointStatusEnum getEnumByVal(String val) {
        return APPOINT_STATUS_ENUM_MAP.get(val);
    }

    /**
     * private constants
     */
    private static class Constants {
        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }

}
