/*
 * Collects the string keys that the appointment document issuing pages use for fields, buttons and
 * page parameters. Every member is implicitly public static final. Each one is a compile-time
 * constant, so javac copies its value into every class that reads it, and changing a value means
 * recompiling those classes.
 */
package kd.tdc.cadm.common.constants.issue;

/**
 * 任免文件制发-页面常量
 */
public interface IssueConstants {

    //领导任免呈报单
    String FIELD_NOMINATE_BILL ="nominatebill";
    //匹配的任免审批表
    String FIELD_MATCH_ACTV ="matchactv";
    //制发状态
    String FIELD_ISSUE_STATUS ="issuestatus";
    //工作流节点
    String FIELD_BILL_STATUS="billstatus";
    //审核状态
    String FIELD_AUDIT_STATUS ="auditstatus";
    //制发类型
    String FIELD_ISSUETYPE ="issuetype";
    //制发结果
    String FIELD_ISSUERESULT ="issueresult";
    //制发时间
    String FIELD_ISSUE_TIME ="issuetime";
    //制发子任务处理人
    String FIELD_SUB_HANDLER="subhandler";
    //制作方搜索
    String FIELD_ISSUE_HANDLER ="issuehandler";
    //任免呈报编号
    String FIELD_BILLNO="billno";
    //任免文件制发
    String FIELD_APPNOTICEDOC ="appnoticedoc";
    //提交时间
    String FIELD_SUBMIT_DATE="submitdate";

    //刷新按钮
    String OP_REFRESH        = "refresh";

    //批量提交按钮
    String BATCH_SUBMIT = "batchsubmit";
    /**
     * Key of the issue options field; it sits apart from the FIELD_ group above but has the same
     * lowercase form as the other field keys.
     */
    String FIELD_ISSUE_OPTIONS = "issueoptions";

    /**任免文件制发列表界面参数，用于批量提交操作*/
    String BATCH_ISSUE_PARAMS = "batchIssueParams";

    /** 文件预览 */
    String BTN_PREVIEW_FILE = "previewfile";
    /** 下载documentid对应的文件 */
    String BTN_DOWNLOAD_FILE = "downloadfile";
}
