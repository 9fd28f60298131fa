/*
 * Keys for the review page and the cooperation entries under it: review and cooperation status
 * fields, the cooperator entry and its show counterpart, rates, handling times, dialog form keys
 * and dotted paths into entries. Some values, such as matchactv and headbillinfo, also appear in
 * the issue, release and publicity constants.
 */
package kd.tdc.cadm.common.constants.review;

public interface ReviewConstants {

    /**
     * ACT_ID holds matchactv, the same value as IssueConstants.FIELD_MATCH_ACTV and
     * ReleaseConstants.FIELD_MATCH_ACTV.
     */
    String ACT_ID = "matchactv";

    String COOP_COMP_RATE = "coopcomprate";

    /** 审核页面-合作单位列表-审核通过率*/
    String REVIEW_PASS_RATE = "reviewpassrate";

    /**
     *	审核状态
     */
    String REVIEW_STATUS= "reviewstatus";
    /**
     *	合作信息子单
     */
    String COOPERATE_ENTRY = "cooperateentry";
    /**
     * COOPERSHOW_ENTRY and COOP_STATUS_SHOW add a show suffix to the entry and status keys above
     * them, as URGESHOW does for URGE.
     */
    String COOPERSHOW_ENTRY = "coopershowentry";
    /**
     *	合作状态
     */
    String COOP_STATUS= "coopstatus";
    String COOP_STATUS_SHOW= "coopstatusshow";
    /**
     *	审核结果
     */
    String REV_RESULT= "revresult";
    /**
     *	审核意见
     */
    String REV_COMMENT= "revcomment";
    /**
     *	催办
     */
    String	URGE="urge";
    String URGESHOW = "urgeshow";
    /**
     *	任免类型名称
     */
    String APPOINT_TYPE_NAME="appointtype.name";

    /**
     *	所在单位名称
     */
    String ORG_NAME="org.name";

    /**
     *	合作人
     */
    String COOPERATER= "cooperater";

    /**
     *	审核人
     */
    String SUB_HANDLER= "subhandler";

    /** 审核处理时间*/
    String REV_DEAL_TIME = "revdealtime";

    /** 传递合作信息子单pk用(发协同)*/
    String IDS = "ids";

    /** 忽略审核-原因表单 标识*/
    String DO_NOTHING_A_REVIEW = "donothing_areview";

    /** 抄送-合作人表单 标识*/
    String DO_NOTHING_SUBMIT = "donothing_submit";

    /**
     * Path to the id under the top-level cooperater field; ENTRY_COOPER_ID reaches the cooperater
     * inside cooperateentry instead.
     */
    String COOPERATER_ID = "cooperater.id";

    /** 审核意见1-下拉框*/
    String REVIEW_POINTS = "reviewpoints";

    /** 审核意见2-输入框*/
    String REVIEW_TOPIC = "reviewtopic";

    /** 合作时间字段-任免登记列表-页面标签*/
    String COOP_CREATE_TIME = "coopcreatetime";

    /**
     * Entry-level person field; ENTRY_PERSON_ID on the next line is its id path.
     */
    String ENTRY_PERSON = "entryperson";
    String ENTRY_PERSON_ID = "entryperson.id";
    /** 承办人（制作人）*/
    String ENTRY_CREATOR = "entrycreator";
    /** 承办人（制作人）id*/
    String ENTRY_CREATOR_ID = "entrycreator.id";
    /** 领导任免呈报单*/
    String ENTRY_NOMINATE_BILL = "entrynominatebill";
    String ENTRY_NOMINATE_BILL_ID = "entrynominatebill.id";
    // 合作意见表子表id\合作人员id
    String COOPERATER_ENTRY_ID = "cooperateentry.id";
    String COOPERSHOW_ENTRY_ID = "cooperatershow.id";
    /**
     * 审核人处理时间-字段名
     */
    String REVIEW_HANDLE_TIME = "revdealtime";
    /**
     * 比率初始值
     */
    String INIT_VALUE = "0%";
    /**合作人员id*/
    String ENTRY_COOPER_ID = "cooperateentry.cooperater.id";
    /*停留*/
    String COOP_TAKE_TIME = "cooptaketime";
    /*发起干部审核*/
    String COOP_SEND_SHOW_TIME = "sendshowtime";
    /*发起合作*/
    String COOP_SEND_TIME = "sendtime";

    String REVIEW = "review";

    /** 表单头部*/
    String HEAD_BILL_INFO = "headbillinfo";

    /**
     * Adds _list to DO_NOTHING_A_REVIEW, as PublicityConstants does for its own ignore form.
     */
    String DO_NOTHING_A_REVIEW_LIST="donothing_areview_list";
    /**人员控件/灵活面板**/
    String TARGET_FLEX_NAME = "perinfo";
    /**
     * The two card keys use tab page identifiers, tabpageap and tabpageap1, rather than names that
     * match the constants.
     */
    String APPOINT_INFO_CARD = "tabpageap";
    String PER_INFO_FLEX_CARD = "tabpageap1";
    /**审核人**/
    String REVIEWER = "reviewer";
    /**审核环节办结率**/
    String REVIEWSLA = "reviewsla";
    /**合作环节办结率**/
    String COO_COOPSLA = "coopsla";
    /**合作状态**/
    String COOPERATE_ENTRY_COOPSTATUS="cooperateentry.coopstatus";
}
