package kd.tdc.cadm.common.constants;

/**
 *
 *  页面标识常量类
 */
public interface AppointPageKeyConstants {

	/**
	 * 任免通告
	 */
	String PUBLICITY_BILL = "cadm_publicity";

	/**
	 * 公示台帐
	 */
	String PUBLICITY_BASE_BILL = "cadm_publicitybasebill";

	/**
	 * 公示名单
	 */
	String PUBLICITY_WINDOW = "cadm_pubwindow";

	/**
	 * 任免终止
	 */
	public static final String TERMINATION = "cadm_termination";

	/**
	 * 人员提名
	 */
	String NOMINATE_BILL = "cadm_nominatebill";

	/**
	 * 考察登记
	 */
	String EXAMINE_BILL = "cadm_examinebill";

	/**
	 * 民主测评
	 */
	String REVIEW_BILL = "cadm_reviewbill";

	/**
	 * 民主测评帮办
	 */
	String REVIEW_HELP_BILL = "cadm_reviewhelpbill";

	/**
	 * 匹配活动
	 */
	String APPOINT_ACT = "cadm_appointactv";

	/**
	 * 方案配置
	 */
	String APPOINT_CONFIG = "cadm_config";

	/**
	 * 人员提名登记表
	 */
	String NOMINATE_TAB_VIEW = "cadm_nominatetabview";

	/**
	 * 个人简历
	 */

	String PERSON_RESUME = "cadm_personresume";

	/**
	 * 委任状
	 */
	String APPOINT_RELEASE = "cadm_appointrelease";

	/**
	 * 委任状台帐
	 */
	String APPOINT_RELEASE_BASE = "cadm_releasebasebill";

	/**
	 * 委任状名单
	 */
	String APPOINT_RELEASE_WINDOW = "cadm_releasewindow";

	/**
	 * 任免基本信息
	 */
	public static final String CADM_APPOINT_BASE_INFO = "cadm_appointbaseinfo";

	/**
	 * 基本信息表单标识
	 */
	String CADM_HEAD_BILL_INFO = "cadm_headbillinfo";

	/**
	 * 原任免信息
	 */
	String CADM_APPOINT_RECORD = "tdcs_appointrecord";

	/**
	 * 民主测评结果表窗口
	 */
	String REVIEW_WINDOW = "cadm_areview";

	/**
	 * 消息维护
	 */
	String CADM_MSG_MAINTAIN = "cadm_msgmaintain";

	/**
	 * 任免下发
	 */
	String CADM_APPOINT_ISSUE = "cadm_appointissue";

	/**
	 * 委任状审核
	 */
	String APPOINT_AUDIT = "cadm_appointaudit";

	/**
	 * 委任状审核方案
	 */
	String AUDIT_SCHEME = "cadm_auditscheme";

	/**
	 * 退回页面标识
	 */
	String CADM_REJECT = "cadm_reject";

	/**
	 * 撤回页面标识
	 */
	String CADM_WITHDRAW = "cadm_withdraw";

	/**
	 * 考察计划
	 */
	String CADM_EXAM_PLAN = "cadm_examplan";

	/**
	 * 考察项维护
	 */
	String CADM_EXAM_ITEM = "cadm_examitem";

	/**
	 * 考察协作
	 */
	String CADM_EXAMINE_COOPERATE = "cadm_examinecooperate";

	 /**
	 * 考察结论规则
	 */
	String CADM_EXAM_RESULT_PLAN = "cadm_examresultplan";

	/**
	 * 启动考察计划新增考察项
	 */
	String CADM_EXAM_PLAN_ADD_ITEM = "cadm_examplanadditem";

	/**
	 * 拟任用登记申报业务单
	 */
	String CADM_BREW_BILL = "cadm_brewbill";

	/**
	 * 拟任用人选分录界面
	 */
	String CADM_BREW_CANDIDATEENTRY = "cadm_brewcandidateentry";

	/**
	 * 初始化拟任用人员匹配任免信息
	 */
	String CADM_BREWMATCH = "cadm_brewmatch";

	/**
	 * 撤回的原因填写界面
	 */
	String CADM_UNSUBMIT_BREW = "cadm_unsubmitbrew";

	/**
	 * 拟任用申报基本信息匹配明细界面
	 */
	String CADM_BREW_MATCHDETAIL = "cadm_brewmatchdetail";

	/**
	 * 任免信息和现职信息比对界面
	 */
	String CADM_POSITIONMATCH = "cadm_positionmatch";

	/**
	 * 启动考察
	 */
	String CADM_START_EXAM = "cadm_startexam";

	/**
	 * 录入结论页面
	 */
	String CADM_INPUT_CONCLUSION = "cadm_inputconclusion";

	/**
	 * 分录现职信息&拟任用单位&拟任用职务
	 */
	String CADM_BREWCANDIDATECOMP = "cadm_brewcandidatecomp";

	/**
	 * 分录拟任用职务
	 */
	String CADM_CANDIDATE_POSITION = "cadm_candidateposition";

	/**
	 * 提名时获取基本信息
	 */
	String NOMINATE_DATA = "cadm_nominatedata";

	/**
	 * 批量下发对话框
	 */
	String CADM_BATCH_ISSUE_DLG = "cadm_batchissuedlg";

	/**
	 * 免职台帐
	 */
	String CADM_DISMISS_BILL = "cadm_dismissbill";
}
