package kd.tdc.cadm.common.constants.tenure;

/**
 * @Description 任职基础信息
 */
public interface TenureHeadInfoConstants {

    /** 性别 */
    String SEX = "sex";
    /** 用户头像 */
    String PERSON_IMG = "personimg";
    /** 公司 */
    String COMPANY = "company";
    /** 部门 */
    String ORG = "org";
    /** 职位 */
    String POSITION = "position";
    /** 业务单元 */
    String BU = "bu";
    /** 行政组织 */
    String ADMIN_ORG = "adminorg";
    /** 员工组 */
    String EMP_GROUP = "empgroup";
    /** 生效日期 */
    String EFF_DATE = "effdate";
    /** 责任人 */
    String LEADER_NAME = "leadername";
    /** 责任人工号 */
    String LEADER_NUMBER = "leadernumber";
    /** 责任人头像 */
    String LEADER_IMG = "leaderimg";
    /** 用工类型 */
    String LABOR_TYPE = "labortype";
    /** 司龄 */
    String COMPANY_AGE = "companyage";
    /** 用工状态 */
    String LABOR_STATUS = "formal";
    /** 是否全职 */
    String FULL_TIME = "fulltime";
    /** 职级 */
    String JOB_LEVEL = "joblevel";
    /** 试用期状态 */
    String PRO_PERIOD = "properiod";

}
