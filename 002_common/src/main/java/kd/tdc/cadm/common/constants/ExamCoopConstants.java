package kd.tdc.cadm.common.constants;

/**
 *
 * 考察协作表常量类
 */
public interface ExamCoopConstants {

	/**
	 * Tab页Key
	 */
	String TAB_PAGE_AP = "tabpageap";

	/**
	 * Tab页Key
	 */
	String TAB_PAGE_AP1 = "tabpageap1";

	/**
	 * 协作状态
	 */
	String COOP_STATUS = "coopstatus";

	/**
	 * 比例Flex
	 */
	String RATE_FLEX = "rateflex";

	/**
	 * 协作状态文本
	 */
	String COOP_STATUS_LAB = "coopstatuslab";

	/**
	 * 考察计划
	 */
	String EXAM_PLAN = "examplan";

	/**
	 * 结论规则
	 */
	String EXAM_RESULT_PLAN = "examresultplan";

	/**
	 * 协作结论意见
	 */
	String COOP_RESULT = "coopresult";

	/**
	 * 最终结论 - 考察结论结果值
	 */
	String RESULT = "result";

	/**
	 * 剩余天数
	 */
	String REMAINING_DAYS = "remainingdays";

	/**
	 *  考察时限
	 */
	String EXAM_SLA = "examsla";

	/**
	 *  考察项Key
	 */
	String EXAM_ITEM = "examitem";

	/**
	 * 分数
	 */
	String SCORE = "score";

	/**
	 * 所属组
	 */
	String ITEM_GROUP = "itemgroup";

	/**
	 * 协作耗时
	 */
	String COOP_TAKE_TIME = "cooptaketime";

	/**
	 * 是否催办
	 */
	String IS_URGE = "isurge";

	/**
	 * 催办时间
	 */
	String URGE_TIME = "urgetime";

	/**
	 * 拟任用人员/业务经办人
	 */
	String HANDLER = "handler";

	/**
	 * 经办时间
	 */
	String HANDLE_TIME = "handletime";

	/**
	 * 考察登记单ID
	 */
	String EXAMINE_BILL_ID = "examinebillid";

	/**
	 * 协作经办人
	 */
	String COOP_HANDLER = "coophandler";

	/**
	 * 协作经办人名称
	 */
	String COOPHANDLER_NAME = "coophandler.name";

	/**
	 * 协作方式
	 */
	String COOP_EXAM_WAY = "coopexamway";

	/**
	 * 分录协作意见
	 */
	String COOP_COMMENT = "coopcomment";
}
