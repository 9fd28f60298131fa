/*
 * Collects the string keys that tenure detail code shares: entity and form identifiers, tab label
 * keys, operation codes, a close-callback key and field keys. It is an interface of constants
 * only, so every value is a compile-time constant that implementing or importing classes can use
 * directly. Several values repeat, such as "tenure" for both TENURE and LABEL_TENURE, so one
 * string can stand for either role.
 */
package kd.tdc.cadm.common.constants.tenure;

/**
 * @Description 任职详情页面常量
 */
public interface TenureDetailConstants {

    /**
     * Same value as LABEL_TENURE and TenureFieldKeyConstants.TENURE, so changing one does not
     * change the others.
     */
    String TENURE = "tenure";
    /**
     * Equals TenurePageKeyConstants.TENURE; both constants must be kept in step if the identifier
     * changes.
     */
    String CADM_TENURE = "cadm_tenure";
    String CADM_SUPERVISORYINFO = "cadm_supervisoryinfo";
    /**
     * Same value as TenurePageKeyConstants.PER_BASE_INFO.
     */
    String CADM_PERBASEINFO = "cadm_perbaseinfo";
    String TDCS_PERSONALINFO = "tdcs_personalinfo";
    /**
     * The value starts with the same "cadm_expedbill" prefix as TenurePageKeyConstants.EXPED, not
     * with anything matching this constant's name.
     */
    String CADM_EXPLORE_INFO = "cadm_expedbill_tenureinfo";

    /**
     * The value is LABEL_OUT_REP_RECORD with a "tdcs_" prefix added.
     */
    String TDCS_OUTREPRECORDLIST = "tdcs_outreprecordlist";

    /**
     * Unlike most keys here, these values are camelCase; Java string equality is case-sensitive,
     * so they must be used exactly as written.
     */
    String ENTRY_DO = "entryDO";
    String TENURE_DO = "tenureDO";

    /**
     * Same value as ProbationConstants.OPERATION.
     */
    String OPERATION = "operation";

    // 标签
    /**
     * 员工基本信息
     */
    String LABEL_BASE_INFO = "personalinfo";

    /**
     * 试用期与任职情况
     */
    String LABEL_PRO_PERIOD = "properiod";
    /**
     * 绩效测评情况
     */
    String LABEL_PERFORMANCE_BILL = "performancebill";
    /**
     * 任职情况
     */
    String LABEL_TENURE = "tenure";
    /**
     * 监督人情况
     */
    String LABEL_SUPV_INFO = "supvinfo";
    /**
     * 因私出国(境)情况
     */
    String LABEL_OUT_REP_RECORD = "outreprecordlist";
    /**
     * 回避情况
     */
    String LABEL_AVOID_INFO = "avoidinfomation";
    /**
     * 任免情况
     */
    String LABEL_APPOINT = "appointinfo";
    /**
     * 职位信息
     */
    String LABEL_EMP_POS_REL = "empposorgrel";
    /**
     * 教育信息
     */
    String LABEL_EDUCATION = "pereduexp";
    /**
     * 成员信息
     */
    String LABEL_MEMBER = "memberlabel";
    /**
     * 项目信息
     */
    String LABEL_PROJECT = "empproexp";
    /**
     * 培训信息
     */
    String LABEL_EMP_TRAIN = "emptrainfile";
    /**
     * 出国（境）情况
     */
    String LABEL_PER_RP_RECORD = "perrprecord";
    /**
     * 延长试用期日期
     */
    String TENURE_EX_TENURE_DATE = "extenuredate";
    /**
     * 考核日期
     */
    String TENURE_ASSESS_DATE = "assessdate";
    /**
     * 考核结果
     */
    String TENURE_ASSESS_RESULT = "assessresult";
    /**
     * 考核内容
     */
    String TENURE_ASSESS_CONTENT = "assesscontent";
    /**
     * 附件
     */
    String TENURE_ATTACHMENT = "tenureattachment";
    /**
     * 保存管理交流
     */
    String OP_SAVE_MANAGE = "savemanage";
    /**
     * 取消管理交流
     */
    String OP_CANCEL_MANAGE = "cancelmanage";
    /**
     * 更新管理交流
     */
    String OP_UPDATE_MANAGE = "updatemanage";
    /**
     * 更新考核
     */
    String OP_UPDATE_EXAM = "updateexam";
    /**
     * 取消考核
     */
    String OP_CANCEL_EXAM = "cancelexam";
    /**
     * 保存考核
     */
    String OP_SAVE_EXAM = "saveexam";

    // 回调标识
    /** 监督人页面关闭时的回调标识 */
    String CLOSE_CALL_BACK_SUPERVISORY = "supervisory";

    // 字段key
    /** 实际任职开始时间字段key */
    String TENURE_REAL_START_TIME = "tenurerealstarttime";
    /** 任职实际开始日期（回写） */
    String REAL_START_DATE = "realstartdate";
    /** 任职状态字段key */
    String TENURE_STATUS = "tenurestatus";
    /** 计划任职开始时间字段key */
    String TENURE_PLAN_START_TIME = "tenureplanstarttime";
    /** 计划任职开始日期字段key */
    String PLAN_START_DATE = "planstartdate";
  
    /** 计划任职结束日期 */
    String PLAN_END_DATE = "planenddate";
    /** 入职时间 */
    String START_DATE = "startdate";
    /** 主键ID字段key */
    String PK_ID = "pkId";
    /** 唯一标识字段key */
    String EMPLOYEE_ID = "employeeId";
    /** 唯一标识字段key */
    String DEPEMP_ID = "depempId";
    /** 人员信息id字段key */
    String PERSON_ID = "personId";
    /** 任免ID */
    String APPOINT_ID = "appointId";
    /** 离任标识 */
    String IS_TENURE_LEAVE = "isTenureLeave";
    /** 实际结束日期 */
    String REAL_END_DATE = "realenddate";
  

}
