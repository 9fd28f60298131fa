/*
 * Shared string keys, operation names, message keys and time constants used across the cadm
 * modules; as interface fields, each one is implicitly public static final.
 */
package kd.tdc.cadm.common.constants;

import java.math.BigDecimal;

public interface AppointCommonConstants {
	String TERMINATION = "termination";
	String IDS = "ids";
	String ENTITY_ID = "ENTITY_ID";
	String ID = "id";
	String BILL_NO = "billno";
	String NUMBER = "number";
	String CACHE_FAILPKID = "failpkid";
	String NOMINATE_BILL = "nominatebill";
	String PERSON = "person";
	/**
	 * These seven values share the "tdc-cadm-" prefix and differ only in their suffix.
	 */
	String COMMON = "tdc-cadm-common";
	String BUSINESS = "tdc-cadm-business";
	String FORM_PLUGIN = "tdc-cadm-formplugin";
	String OP_PLUGIN = "tdc-cadm-opplugin";
	String SERVICE_HELPER = "tdc-cadm-servicehelper";
	String M_SERVICE_API = "tdc-cadm-mservice-api";
	String M_SERVICE = "tdc-cadm-mservice";
	String MODIFIER = "modifier";
	String MODIFY_TIME = "modifytime";
	String CREATOR = "creator";
	String HANDLER = "handler";
	String SUB_HANDLER = "subhandler";
	String CREATE_TIME = "createtime";
	String F_BASE_DATA_ID = "fbasedataid";
	String REJECT_COMMENT = "rejectcomment";
	String ACT_ID = "matchactv";
	String HANDLER_ID_TEXT = "handleridtxt";
	/**
	 * Dotted keys pair a base key with a sub-field: "person.id" extends PERSON and "org.id"
	 * extends ORG.
	 */
	String PERSON_ID = "person.id";
	String ORG_ID = "org.id";
	String BILL_STATUS = "billstatus";
	String AUDIT_STATUS = "auditstatus";
	String EMPTY = "";
	String FORM_PK_ID = "formPkId";
	String NOMINATE_ID = "nominatebill.id";
	String ORG = "org";
	String IS_OPERATION_CLOSE = "isClose";
	String FAILED_IDS = "failedIds";
	String TEXT_EDIT_TITLE = "textedittitle";
	String DETAILS = "details";
	String BTN_OK = "btnok";
	String APP_ID = "cadm";
	String PERSON_PANEL = "personpanel";
	String ATTACHMENT_PANEL = "attachmentpanel";
	String TITLE = "title";
	String ERROR_MSG = "errorMsg";
	String EMPLOYEE_ID = "employee.id";
	String HANDLER_NUMBER = "handler.number";
	String HAS_REJECT_PERM = "hasrejectperm";
	String OPINION = "opinion";
	String DONOTHING_REJECT = "donothing_reject";
	String DONOTHING_TERMINATION = "donothing_termination";
	String FIELD_TERMINATER = "terminater";
	String FIELD_TERMINATEDATE = "terminatedate";
	String REJECT_CALL_BACK = "rejectCallBack";
	String DONOTHING_REJECTACTION = "donothing_rejectaction";
	/**
	 * DEPEMPID ("depEmpId") and DEPEMP_ID ("depemp.id") are different strings, as are PERSONID
	 * ("personId") and PERSON_ID ("person.id"), so swapping them changes the key used.
	 */
	String DEPEMPID = "depEmpId";
	String DEPEMP_ID = "depemp.id";
	String PERSONID = "personId";
	/**
	 * 86400000 = 24 × 60 × 60 × 1000, so dividing a millisecond span by it gives days; for
	 * example, 172800000 / 86400000 = 2.
	 */
	BigDecimal MILLISECONDS_IN_A_DAY = new BigDecimal(86400000);
	/**
	 * 1800000 = 30 × 60 × 1000 milliseconds, which is thirty minutes.
	 */
	long MILLISECONDS_HALF_HOUR = 1800000L;
	String INSTANCE_ID = "instanceid";
	String DO_NOTHING_OK = "donothing_ok";
	String COMPANY = "company";
	String PER_NUM = "person.number";
	String PER_NAME = "person.name";
	String PER_HEAD_SCULPTURE = "person.headsculpture";
	String HAS_SUBMIT_PERM = "hassubmitperm";
	String NOMINATEBILL_APPLYTYPE = "nominatebill.applytype";
	/**
	 * Date pattern with a four-digit year, then month, then day, joined by hyphens; uppercase MM
	 * means month, while lowercase mm would mean minutes.
	 */
	String YYYY_MM_DD = "yyyy-MM-dd";
	String HANDLER_NAME = "handler.name";
	String TERMINATION_REASON = "terminatereason";
	String POSITION_ID = "position.id";
	String REAL_START_DATE = "realstartdate";
	String ENTITY_NUMBER = "formid.number";
	/**
	 * Fixed long id constant; its value is not derived from any other constant here.
	 */
	long REAPPOINTMENT_ID = 1472625044948646912L;
	String OP_PARAM_ISOPCANCEL = "isopcancel";
	String SPACE_VALUE = " ";
	/**
	 * OP_DELETE and OP_LIST_DELETE are separate operation keys, so code that checks for one does
	 * not match the other.
	 */
	String OP_DELETE = "delete";
	String OP_LIST_DELETE = "listdelete";
	String OP_SAVE = "save";
	String OP_SUBMIT = "submit";
	String OP_UNSUBMIT = "unsubmit";
	String OP_TERMINATE = "terminate";
}
