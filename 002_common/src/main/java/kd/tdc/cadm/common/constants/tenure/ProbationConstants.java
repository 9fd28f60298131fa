package kd.tdc.cadm.common.constants.tenure;

/**
 * @Description 试用期页面常量
 */
public interface ProbationConstants {
    /**
     * 申请按钮
     */
    String APPLY = "donothing_apply";
    /**
     * 督办按钮
     */
    String EXPED = "donothing_exped";
    /**
     * 开始督办按钮
     */
    String START_EXPED = "donothing_startexped";
    /**
     * 终止督办按钮
     */
    String STOP_EXPED = "donothing_stopexped";
    /**
     * 办结督办按钮
     */
    String FINISH_EXPED = "donothing_finishexped";
    /**
     * 确认按钮
     */
    String CONFIRM = "donothing_confirm";
    /**
     * 保存按钮
     */
    String SAVE_START_EXPED = "save_startexped";

    /**
     * 催办按钮
     */
    String URGE = "urge";
    /**
     * 操作栏按钮
     */
    String OPERATION = "operation";
    /**
     * 催办按钮
     */
    String DONOTHING_URGE = "donothing_urge";

    /**
     * 任前关注公示日期
     */
    String PRE_POSITIVE_DATE = "prepositivedate";
    /**
     * 机构级别
     */
    String PLAN_UNIT = "planunit";
    /**
     * 编制人数
     */
    String PLAN_NUMBER = "plannumber";
    /**
     * 任命日期
     */
    String APPOINT_DATE = "appointdate";
    /**
     * 计划试用期开始日期
     */
    String PLAN_START_DATE = "planstartdate";
    /**
     * 计划试用期结束日期
     */
    String PLAN_END_DATE = "planenddate";
    /**
     * 顺延任前公示日期
     */
    String DELAY_PRE_DATE = "delaypreposdate";
    /**
     * 实际任前公示日期
     */
    String REAL_POSITIVE_DATE = "realpositivedate";
    /**
     * 任职实际开始日期
     */
    String REAL_START_DATE = "realstartdate";
    /**
     * 任职实际结束日期
     */
    String REAL_END_DATE = "realenddate";
    /**
     * 试用期开始时间
     */
    String START_DATE = "startdate";
    /**
     * 试用期结束时间
     */
    String END_DATE = "enddate";
    /**
     * 延长试用期日期
     */
    String EXTENURE_DATE = "extenuredate";
    
    /** 转正状态 */
    String POSITIVE_STATUS = "positivestatus";
    /**
     * 操作日期
     */
    String OPERATION_DATE = "operationdate";
    /**
     * 试用期状态
     */
    String TENURE_STATUS = "tenurestatus";
    /**
     * 转正标签页
     */
    String END_PROBATION = "endprobation";
    /**
     * 存量
     */
    String IS_EXIST_PROBATION = "isexistprobation";
    /**
     * 职务类别
     */
    String CADRECAT = "cadrecat";
    /**
     * 是否拉取trm
     */
    String IS_PULL = "ispull";
    /**
     * 最新拉取时间
     */
    String PULL_TIME = "pulltime";
    /**
     * 是否存在任免记录
     */
    String IS_EXIST_APPOINT = "isexistappoint";
    /**
     * 任免id
     */
    String APPOINT_ID = "appointid";
    /**
     * 最近任免日期
     */
    String APPOINT="appoint";

}
