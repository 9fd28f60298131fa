/*
 * Field keys and status codes for message maintenance records.
 */
package kd.tdc.cadm.common.constants;

/**
 *
 * 任免消息维护常量类
 */


public interface MsgMaintainConstants {
	String BILL_ID = "billid";
	String ENTITY_NAME = "entityname";
	String TYPE = "type";
	String MSG_ID = "msgid";
	String STATUS = "status";

	/**
	 * Status codes are strings, "10" and "20", so they compare as text rather than as numbers.
	 */
	String SENT = "10";
	//撤销状态
	String WITHDRAWED = "20";
}
