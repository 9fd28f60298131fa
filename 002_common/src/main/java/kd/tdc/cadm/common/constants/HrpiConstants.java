/*
 * Entity identifiers from outside this module, most with an hrpi_ prefix; further down, hbpm_,
 * hbjm_, haos_ and bos_ identifiers sit in the same interface.
 */
package kd.tdc.cadm.common.constants;

/**
 * 操作横跨HRPI模块的常量
 */
public interface HrpiConstants {

	/**
	 * Uses the explicit public static final form, which has the same effect as the implicit
	 * modifiers in the other interfaces.
	 */
	public static final String HRPI_PERNONTSPROP = "hrpi_pernontsprop";

	// region 任职受命信息【人员信息】
	public static final String HRPI_EMPJOBREL = "hrpi_empjobrel";
	
	// region 人员信息
	public static final String HRPI_EMPLOYEE = "hrpi_employee";
	
	// region 行政区域
	public static final String HRPI_BASELOCATION = "hrpi_baselocation";
	
	// region 雇佣关系信息
	public static final String HRPI_EMPENTREL = "hrpi_empentrel";
	
	// region 国籍/地区信息
	public static final String HRPI_PERREGION = "hrpi_perregion";
	
	// region 任职经历【人员信息】
	public static final String HRPI_EMPPOSORGREL = "hrpi_empposorgrel";
	
	// region 职业资格【人员信息】
	public static final String HRPI_PEROCPQUAL = "hrpi_perocpqual";
	
	// region 奖惩主信息【人员信息】
	public static final String HRPI_PERRPRECORD = "hrpi_perrprecord";
	
	// region 家庭成员与社会关系【人员信息】
	public static final String HRPI_FAMILYMEMB = "hrpi_familymemb";
	
	// region 简历【人员信息】
	public static final String HRPI_PEREDUEXP = "hrpi_pereduexp";

	/**
	 * From here down, the values carry no region comments.
	 */
	public static final String HRPI_CMPEMP = "hrpi_cmpemp";
	
	public static final String HBPM_POSITIONHR = "hbpm_positionhr";

	public static final String HBJM_JOBHR = "hbjm_jobhr";

	/**
	 * HAOS_ADMINORGHISHR on the next line differs from this one only by "his" in the value.
	 */
	public static final String HAOS_ADMINORGHR = "haos_adminorghr";

	public static final String HAOS_ADMINORGHISHR = "haos_adminorghishr";
	
	public static final String HRPI_PERSON = "hrpi_person";
	
	public static final String HRPI_DEPEMP = "hrpi_depemp";
	
	
	/**
	 * The remaining values use the bos_ prefix.
	 */
	public static final String BOS_ORG = "bos_org";
	
	public static final String BOS_OPERATION_RESULT = "bos_operationresult";
	
	public static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	public static final String BOS_OBJECTTYPE = "bos_objecttype";
}
