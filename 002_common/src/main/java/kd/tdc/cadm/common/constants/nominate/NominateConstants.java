/*
 * Holds the keys of the appointment nomination bill: list view fields, new and former position
 * fields, recommendation tables, copied header fields, departure fields and the person info cards.
 * Most of them are bare field keys. The few that end in .id are dotted paths that reach the id
 * inside a referenced field.
 */
package kd.tdc.cadm.common.constants.nominate;

public interface NominateConstants {

    /**
     * Dotted path made of the org field followed by its id property, rather than a field key of
     * its own.
     */
    String ORG_ID = "org.id";

    /**
     * Same pattern for person; FIELD_PERSON below holds the bare person key that this path starts
     * from.
     */
    String PERSON_ID = "person.id";
    /**
     * 任免登记_列表页视图常量
     */
    /*基础信息*/
    String FIELD_PERSON = "person";

    /** 单据编号 */
    String FIELD_BILLNO = "billno";

    /** 呈报状态 */
    String FIELD_NOMINATESTATUS = "nominatestatus";

    /** 任免状态 */
    String FIELD_APPOINTSTATUS = "appointstatus";

    /** 呈报日期 */
    String FIELD_NOMINATEDATE = "nominatedate";

    /** 呈报人 */
    String FIELD_NOMINATEPER = "nominateper";

    /** 任免审批表 */
    String FIELD_ACTVPLANHIS = "actvplanhis";

    /*新任岗位信息*/
    /** 所在单位 */
    String FIELD_ACOMPANY = "acompany";
    /** 行政组织 */
    String FIELD_AADMINORG = "aadminorg";
    /** 岗位 */
    String FIELD_APOSITION = "aposition";
    /** 职务 */
    String FIELD_AJOB = "ajob";
    /** 任职日期 */
    String FIELD_APPOINTDATE = "appointdate";
    /** 任免类型 */
    String FIELD_APPOINTTYPE = "appointtype";
    /** 是否主岗 */
    String FIELD_ISPRIMAPPOINT = "isprimappoint";
    /** 申办类型 */
    String FIELD_APPLYTYPE = "applytype";

    /*新任岗位信息：智能推荐字段*/
    /** 呈报部门预设推荐名单 */
    String TBL_NEW = "tblnew";
    /** 新增部门 */
    String TBL_QUICK_NEW = "tblquicknew";
    /** 呈报部门 */
    String FIELD_DEPEMP = "depemp";
    /** 单位领导 */
    String FIELD_EMPLOYEE = "employee";
    /** 组织人事处预设推荐名单 */
    String FIELD_CMPEMP = "cmpemp";
    /** 个人提交直接进行组织人事处推荐 */
    String FIELD_PERRECOMMENDENTRY = "perrecommendentry";
    /** 组织人事处提交直接进行组织人事处推荐 */
    String FIELD_DEPTRECOMMENDENTRY = "deptrecommendentry";

    /*原任岗位信息*/
    /** 所任岗位 */
    String FIELD_BPOSITIONHIS = "bpositionhis";
    /** 所任职务 */
    String FIELD_BJOBHIS = "bjobhis";
    /** 所在部门 */
    String FIELD_BADMINORGHIS = "badminorghis";
    /** 所属公司 */
    String FIELD_BCOMPANYHIS = "bcompanyhis";

    /**
     * Reaches the id beneath nominateper, the field that FIELD_NOMINATEPER names.
     */
    String NOMINATEPER_ID = "nominateper.id";
    
    String FIELD_REVOKEREASON = "revokereason";

    /** 是否根据酿造单生成 */
    String FIELD_IS_FROM_BREW_BILL = "isfrombrewbill";
    /** 酿造申请单 */
    String FIELD_BREWING_BILL ="brewingbill";

    /** 申办类型 */
    String FIELD_APPLY_KIND = "applykind";

    /**
     * HEAD_FLEX_VIEW and HEAD_FLEX_EDIT split the header into a view form and an edit form, the
     * same split the person info card keys below use.
     */
    String HEAD_FLEX_VIEW = "headflexview";

    String HEAD_FLEX_EDIT = "headflexedit";

    /**------------人员信息卡片-----------------*/
    /**编辑态卡片*/
    String PERSON_INFO_CARD_EDIT = "personinfocardedit";

    /**查看态卡片*/
    String PERSON_INFO_CARD_VIEW = "personinfocardview";

    /**--------------------------------------抬头复制字段代码--------------------------------------*/
    /** 来源单据编号 */
    String FIELD_BILL_NO_COPY = "billnocopy";
    /** 组织 */
    String FIELD_ORG_COPY = "orgcopy";
    /** 申请人 */
    String FIELD_CREATOR_COPY = "creatorcopy";
    /** 申请日期 */
    String FIELD_CREATE_TIME_COPY = "createtimecopy";


    /**-------------------离职岗位信息---------------*/
    String FIELD_DPOSITION = "dposition";
    /**
     * FIELD_DADMINORG and FIELD_DCOMPANY take the d prefix of FIELD_DPOSITION under the departure
     * heading, just as the a and b prefixes mark the new and former position groups.
     */
    String FIELD_DADMINORG = "dadminorg";
    String FIELD_DCOMPANY = "dcompany";
    /**
     * Dotted id path like ORG_ID, but over adminorg, a key that none of the prefixed organisation
     * fields above uses.
     */
    String ADMIN_ORG_ID =  "adminorg.id";
    /**任免起始时间*/
    String FIELD_APPOINT_STARTDATE = "appointstartdate";

    /**任免截止时间*/
    String FIELD_APPOINT_ENDDATE = "appointenddate";

    /**离职原因*/
    String FIELD_TERMINATION_REASON = "terminationidea";

    /**任免事由组*/
    String FIELD_APPT_REASON_GROUP = "apptreasongroup";

    /**任免事由*/
    String FIELD_APPOINT_REASON = "appointreason";

}
