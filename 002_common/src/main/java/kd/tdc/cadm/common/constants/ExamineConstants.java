package kd.tdc.cadm.common.constants;

/**
 *
 * 考察登记表常量类
 */
public interface ExamineConstants {

	/**
	 * 考察状态
	 */
	String FIELD_EXAMINE_STATUS = "examinestatus";

	/**
	 * 人员提名单字段标识
	 */
	String FIELD_NOMINATE_BILL = "nominatebill";

	/**
	 * 卡片FlexPanel
	 */
	String PERSON_CARD_FLEX = "personcardflex";

	/**
	 * 基本信息表单标识
	 */
	String HEAD_BILL_INFO = "headbillinfo";

	/**
	 * Tab页Key
	 */
	String TAB_PAGE_AP = "tabpageap";

	/**
	 * Tab页Key
	 */
	String TAB_PAGE_AP1 = "tabpageap1";

	/**
	 * 考察时间
	 */
	String FIELD_EXAMINE_TIME = "examinetime";

	/**
	 * 业务经办人
	 */
	String FIELD_HANDLER_ID_TXT = "handleridtxt";

	/**
	 * 考察结论结果
	 */
	String EXAMINE_RESULT = "examineresult";

	/**
	 * 考察结论
	 */
	String EXAM_COMMENT = "examcomment";

	/**
	 * 匹配活动
	 */
	String FIELD_MATCH_ACTV = "matchactv";

	/**
	 * 组织人力经办人
	 */
	String FIELD_HANDLER = "handler";

	/**
	 * 考察子经办人
	 */
	String FIELD_SUB_HANDLER = "subhandler";

	/**
	 * 考察计划字段
	 */
	String FIELD_EXAM_PLAN = "examplan";

	/**
	 * 考察情况Flex
	 */
	String EXAM_DETAILS_FLEX = "examdetailsflex";

	/**
	 * 分数标识
	 */
	String SCORE = "score";

	/**
	 * 得分率AP Key的前缀
	 */
	String RATE_AP_PRE_KEY = "rateap-";

	/**
	 * Label AP Key的前缀
	 */
	String LABEL_AP_PRE_KEY = "labelAp-";

	/**
	 * 考察情况TapAP key
	 */
	String EXAM_DETAILS_TAB_AP_KEY = "examdetailstabap";

	/**
	 * TabPageAP Key的前缀
	 */
	String TAB_PAGE_AP_PRE_KEY = "examdetailstabpageap-";

	/**
	 *  AP控件的描述字段
	 */
	String DESCRIPTION = "description";

	/**
	 * 得分率AP锁定的操作状态
	 */
	String RATE_AP_LOCK = "new,edit,view,submit,audit";

	/**
	 * 得分率AP锁定的操作状态(查看状态 和 查看环节)
	 */
	String RATE_AP_VIEW_LOCK = "view,submit,audit";

	/**
	 * 协作数量：定量策略
	 */
	String EXAM_COOP_RATIO = "examcoopratio";

	/**
	 * 分录：考察计划
	 */
	String EXAM_PLAN_ENTRY = "examplanentry";

	/**
	 *  协作情况提示信息父面板FlexPanel
	 */
	String FLEX_PANEL_AP2 = "flexpanelap2";

	/**
	 *  结论结果提示统计信息
	 */
	String RESULT_STATISTICS = "resultstatistics";

	/**
	 *  考察协作Grid标识
	 */
	String EXAMINE_COOP = "examinecoop";

	/**
	 * 考察协作剩余天数
	 */
	String REMAINING_DAYS = "remainingdays";

	/**
	 * 协作结论值
	 */
	String COOP_RESULT_VALUE = "coopresultvalue";

	/**
	 * 催办按钮标识
	 */
	String URGE = "urge";

	/**
	 * 根据考察计划自动生成的考察项
	 */
	String PLAN_EXAM_ITEM = "planexamitem";

	/**
	 * 根据考察计划多个所属组生成一个组
	 */
	String ITEM_GROUP = "itemgroup";

	/**
	 * 启动考察Save
	 */
	String SAVE_START_EXAM = "save_startexam";

	/**
	 * 启动考察DoNothing
	 */
	String DONOTHING_START_EXAM = "donothing_startexam";

	/**
	 * 启动考察回调方法
	 */
	String START_EXAM_CONFIRM_CALLBACK = "startExamConfirmCallBack";

	/**
	 *  启动考察
	 */
	String BAR_START_EXAM = "bar_startexam";

	/**
	 * 考察情况父面板FlexPanel
	 */
	String FLEX_PANEL_AP1 = "flexpanelap1";

	/**
	 * 考察情况中没有考察协作提示Flex
	 */
	String EXAM_COOP_IS_EMPTY_FLEX = "examcoopisemptyflex";

	/**
	 * 是重启考察协作动作
	 */
	String IS_RESTART_EXAM_COOP = "isRestartExamCoop";

	/**
	 * 启动考察协作回调方法
	 */
	String START_EXAM_CLOSE_CALL_BACK = "startExamCloseCallBack";

	/**
	 * 暂无数据提示Flex
	 */
	String NO_DATA_FLEX = "nodataflex";

	/**
	 * 非启动考察提示Flex
	 */
	String NON_START_EXAM_FLEX = "nonstartexamflex";

	/**
	 * 提交前判断
	 */
	String BEFORE_SUBMIT = "before_submit";	
}
