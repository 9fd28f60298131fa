package kd.tdc.cadm.common.enums;

/**
 * @Description 状态
 */
public enum StatusTypeEnum {

    /**
     * 进行中
     */
    UNDERWAY,
    /**
     * 已完成
     */
    COMPLETED,
    /**
     * 无效
     */
    INVALID;

}
