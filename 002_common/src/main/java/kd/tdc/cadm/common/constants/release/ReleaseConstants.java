/*
 * Keys for the pages that release appointment documents: zip batch fields, signer and print
 * template fields, release status, buttons and parameter names. Parameter keys such as
 * releaseBatchId and paramsMap are camel case, while the field keys are lowercase.
 */
package kd.tdc.cadm.common.constants.release;

/**
 * 任免文件发放-页面常量
 *
 */
public interface ReleaseConstants {
    // 压缩包批次号
    String RELS_BATCHNUM = "relsbatchnum";
    // 压缩包文件名
    String RELS_FILENUM = "relsfilenum";
    // 发放时间
    String RELEASE_TIME = "releasetime";
    // 发放处理时间
    String RELSDEAL_TIME = "relsdealtime";

    // 签发人
    String SIGNER = "signer";
    /**
     * Dotted path to the id under the signer field.
     */
    String SIGNER_ID = "signer.id";
    // 签发时间
    String SIGN_DATE = "signdate";
    // 签发模板
    String RELS_PRINTTPL = "relsprinttpl";
    /**
     * This and the next constant are two paths under relsprinttpl: one to its id and one to its
     * number.
     */
    String RELS_PRINTTPL_ID = "relsprinttpl.id";
    String RELS_PRINTTPL_NUMBER = "relsprinttpl.number";

    // 任免文件发放状态
    String RELEASE_STATUS = "releasestatus";
    // 任免文件制发单单据编号
    String BILL_NO = "billno";

    // 领导任免呈报单
    String NOMINATE_BILL = "nominatebill";
    // 领导任免呈报明细
    String APPOINT_INFO = "appointinfo";
    // 匹配的任免审批表
    String FIELD_MATCH_ACTV = "matchactv";
    // 当前处理人
    String SUB_HANDLER = "subhandler";
    // 撤销原因
    String WITHDRAW_REASON = "withdrawreason";


    // 批量发放
    String BTN_RELEASE = "release";
    // 批量发放
    String LISTBTN_RELEASE = "listrelease";
    // 撤回发放
    String BTN_RECALLRELEASE = "recallrelease";
    // 否决
    String BTN_REJECT = "reject";
    // 任免登记单连接
    String HYPERLINK_AP = "hyperlinkap";
    // 保存
    String BTN_SAVE = "save";
    // 工具栏保存
    String BAR_SAVE = "bar_save";
    // 任免登记单连接
    String HYPER_LINKAP = "hyperlinkap";
    // 发放按钮
    String BTNRELEASE = "btnrelease";

    // 压缩包批次号
    String RELEASE_BATCH_ID = "releaseBatchId";
    // 文件ID
    String FIELD_ID = "fileId";

    /**参数*/
    String PARAMS_MAP = "paramsMap";
    /**发放单主键列表*/
    String RELEASEPK_LIST = "releasePkvalueList";
    /**制发单id*/
    String RELEASEID_LIST = "releaseIdList";
    /** 列表参数中 操作按钮不用置灰*/
    String YES = "Yes";
    /**制发单预览*/
    String PREVIEW_FILE = "previewfile";
}
