package kd.tdc.cadm.common.constants.tenure;

/**
 * @Description 任职期页面KEY
 */
public interface TenurePageKeyConstants {

    /**
     * 试用期管理主页面标识
     */
    String PROBATION = "cadm_probation";

    /**
     * 头部
     */
    String HEAD = "probationhead";

    /**
     * 基础信息
     */
    String PER_BASE_INFO = "cadm_perbaseinfo";

    /**
     * 督办
     */
    String EXPED = "cadm_expedbill";

    /**
     * 送达单位
     */
    String EXPED_COOP = "cadm_expedcooperate";

    /**
     * 任职期
     */
    String TENURE = "cadm_tenure";

    /**
     * 申请开始督办
     */
    String START_EXPED = "cadm_startexped";

    /**
     * 转正
     */
    String POSITIVE = "cadm_positive";

    /**
     * 申请终止督办
     */
    String STOP_EXPED = "cadm_stopexped";

    /**
     * 申请办结督办
     */
    String FINISH_EXPED = "cadm_finishexped";

    /**
     * 督办事项
     */
    String EXPED_INFO = "cadm_expedbill_info";

    /**
     * 更多详情
     */
    String MORE_DETAIL = "cadm_moredetail";

}
