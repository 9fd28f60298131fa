package kd.tdc.cadm.common.constants.tenure;

/**
 * <h3>督办<h3/>
 */
public interface ExpeditionConstants {

    /** 会签状态 */
    String COOP_STATUS = "coopstatus";
    /** 督办事项 */
    String FIELD_PLAN = "expedplan";
    /** 督办状态 */
    String EXPED_STATUS = "expedstatus";
    /** 是否要会签 */
    String EXPED_COOP_RATIO = "expedcoopratio";
    /** 督办单 */
    String EXPED_BILL = "expedbill";
    /** 催办次数 */
    String URGE_TIME = "urgetime";
    /** 事项分组 */
    String ITEM_GROUP = "itemgroup";
    /** 督办方式 */
    String EXPED_WAY = "expedway";
    /** 督办时限 */
    String EXPED_SLA = "cooptaketime";

    /** 督办事项 */
    String EXAM_ITEM = "examitem";
    /** 会签处理人 */
    String COOP_HANDLER = "coophandler";
    /** 督办会签结果  */
    String COOP_RESULT = "coopresult";
    /** 剩余天数  */
    String REMAINING_DAYS = "remainingdays";
    /** 终止人  */
    String TERMINATOR = "terminator";
    /** 终止日期  */
    String TERMINATE_DATE = "terminatedate";
    /** 终止原因  */
    String TERMINATE_REASON = "terminatereason";
    /** 办理人  */
    String HANDLER = "handler";
    /** 办理时间  */
    String HANDLER_TIME = "handlertime";
    /** 督办结果  */
    String EXPED_RESULT = "expedresult";
    /** 办理情况  */
    String EXPED_COMMENT = "expedcomment";
    /** 附件  */
    String ATTACHMENT = "attachment";
    /** 会签 */
    String EXPED_COOP = "expedcoop";
    /** 会签意见 */
    String COOP_COMMENT = "coopcomment";
}
