/*
 * Field and entry keys for the appointment-letter audit page, stored as implicitly static final
 * strings.
 */
package kd.tdc.cadm.common.constants;

public interface AppointAuditConstants {

	/**
	 * 委任状审核状态
	 */
	String FIELD_APPOAUDITSTATUS = "appoauditstatus";

	/**
	 * 实际处理时间
	 */
	String FIELD_DEALTIME = "dealtime";

	/**
	 * 审核方案
	 */
	String FIELD_AUDIT_SCHEME = "auditscheme";

	/**
	 * 审核分录
	 */
	String AUDIT_ENTRY = "auditentry";
}
