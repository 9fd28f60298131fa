/*
 * Holds the keys that the operation form header uses for the bill, the organisation, the handler,
 * the status and the fast apply views.
 */
package kd.tdc.cadm.common.constants.nominate;

/**
 * 操作表单头部常量
 */
public interface HeadBillInfoConstants {
    /**
     * 单据类型,单据编号视图
     */
    String BILL_TYPE_NAME = "billtypename";
    /**
     * Shares the value billno with NominateConstants.FIELD_BILLNO, IssueConstants.FIELD_BILLNO and
     * ReleaseConstants.BILL_NO, so renaming that field affects all four constants.
     */
    String BILL_NO = "billno";


    String APPOINT_TYPE = "appointtype";

    /** 组织名称 */
    String ORG_NAME = "orgname";

    /** 进行中 */
    String UNDERWAY = "underway";
    /** 已完成 */
    String COMPLETED = "completed";
    /** 已失效 */
    String INVALID = "invalid";

    /**
     * 已办当前处理人头像和处理时间视图
     */
    String HANDLER_NAME = "handlername";
    String HANDLE_TIME = "handletime";
    String HANDLER_NUMBER="handlernumber";

    String HANDLER = "handler";

    /**
     * 当前状态
     */
    String STATUS_NAME = "statusname";
    String STATUS_TYPE = "statustype";

    /**
     * 快速任免
     */
    String IS_FAST_APPLY = "isfastapply";
    String FAST_APPLY = "fastapply";
}
