/*
 * Defines the pre-appointment publicity statuses, each with its stored code, a coarse status type
 * and a multi-language label, and answers which actions a bill with a given code may take. A
 * static map built once from all constants turns a code back into its constant. The can and is
 * checks compare the code string directly against the constants' codes, so they accept null and
 * unknown codes and simply return false.
 */
package kd.tdc.cadm.bussiness.domain.publicity.enums;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * 任前公示 相关状态
 */
public enum PublicityStatusEnum {

    /**
     * 已删除
     */
    DEL("-1", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已删除", "PublicityStatusEnum_0", "tdc-cadm-business")),

    /**
     * 未触发
     */
    NOT_TRIGGER("0", StatusTypeEnum.INVALID, new MultiLangEnumBridge("未触发", "PublicityStatusEnum_1", "tdc-cadm-business")),

    /**
     * 待公示
     */
    BE_PUBLIC("1", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待公示", "PublicityStatusEnum_2", "tdc-cadm-business")),

    /**
     * 待进入公示期：公示开始日期晚于当前
     */
    BE_EFFECTIVE("2", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待进入公示期", "PublicityStatusEnum_3", "tdc-cadm-business")),

    /**
     * 公示中
     */
    IN_PUBLIC("3", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("公示中", "PublicityStatusEnum_4", "tdc-cadm-business")),

    /**
     * 待提交：公示期已结束，待填写公示结果
     */
    BE_SUBMIT("4", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待提交", "PublicityStatusEnum_5", "tdc-cadm-business")),

    /**
     * 公示完成
     */
    COMPLETED("5", StatusTypeEnum.COMPLETED, new MultiLangEnumBridge("公示完成", "PublicityStatusEnum_6", "tdc-cadm-business")),

    /**
     * 待重新公示
     */
    RE_PUBLICIZED("6", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待重新公示", "PublicityStatusEnum_7", "tdc-cadm-business")),

    /**
     * 已终止
     */
    TERMINATED("7", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已终止", "PublicityStatusEnum_8", "tdc-cadm-business")),
    ;

    /**
     * The code stored in the bill's pubstatus field; the codes run from "-1" to "7" and are
     * distinct, so each one maps to exactly one constant.
     */
    private final String pubStatus;
    /**
     * Coarse grouping: DEL, NOT_TRIGGER and TERMINATED are INVALID, COMPLETED is COMPLETED, and
     * the rest are UNDERWAY.
     */
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;
    private static final Map<String, PublicityStatusEnum> PUB_STATUS_ENUM_MAP;

    static {
        // Sized to the number of constants and filled in a static block, which runs after all enum
        // constants exist, so values() is complete here.
        PUB_STATUS_ENUM_MAP = Maps.newHashMapWithExpectedSize(PublicityStatusEnum.values().length);
        for (PublicityStatusEnum item : PublicityStatusEnum.values()) {
            PUB_STATUS_ENUM_MAP.put(item.getPubStatus(), item);
        }
    }

    PublicityStatusEnum(String pubStatus, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.pubStatus = pubStatus;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getPubStatus() {
        return pubStatus;
    }

    /**
     * The label is looked up in the resources on every call rather than stored at class load.
     */
    public String getDesc() {
        return this.bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    /**
     * Gives null for an unknown or null value.
     */
    public static PublicityStatusEnum getEnumByPubStatus(String pubStatus) {
        return PUB_STATUS_ENUM_MAP.get(pubStatus);
    }

    /**
     * 待（重新）公示的单据可以公示
     */
    public static boolean canBePublicity(String pubStatus) {
        // Calling equals on the constant's code means a null argument just yields false:
        // canBePublicity(null) is false.
        return BE_PUBLIC.pubStatus.equals(pubStatus) || RE_PUBLICIZED.pubStatus.equals(pubStatus);
    }

    /**
     * 待进入公示期或公示中的单据可以撤回
     */
    public static boolean canBeWithdraw(String pubStatus) {
        // BE_EFFECTIVE ("2") passes both this check and canBeRejected, so a bill not yet in its
        // publicity period can be withdrawn or rejected; IN_PUBLIC ("3") can only be withdrawn.
        return BE_EFFECTIVE.pubStatus.equals(pubStatus) || IN_PUBLIC.pubStatus.equals(pubStatus);
    }

    /**
     * 待（重新）公示或待进入公示期的单据可以驳回
     */
    public static boolean canBeRejected(String pubStatus) {
        return BE_PUBLIC.pubStatus.equals(pubStatus) || RE_PUBLICIZED.pubStatus.equals(pubStatus)
                || BE_EFFECTIVE.pubStatus.equals(pubStatus);
    }

    /**
     * 公示期结束后提交公示结果
     */
    public static boolean canSubmit(String pubStatus) {
        return BE_SUBMIT.pubStatus.equals(pubStatus);
    }

    /**
     * 公示信息（待（重新）公示）或公示结果（待提交）可编辑时可以保存
     */
    public static boolean canSave(String pubStatus) {
        // Example: "4" fails canBePublicity but passes canSubmit, so a bill awaiting its result
        // can still be saved; "3" passes neither check and cannot.
        return canBePublicity(pubStatus) || canSubmit(pubStatus);
    }

    /**
     * 公示完成、已终止的单据只读打开
     */
    public static boolean isViewStatus(String pubStatus) {
        // Only "5" and "7" return true; every other code, including null, gives false.
        return COMPLETED.pubStatus.equals(pubStatus) || TERMINATED.pubStatus.equals(pubStatus);
    }
}
