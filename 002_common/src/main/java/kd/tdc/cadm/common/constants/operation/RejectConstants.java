/*
 * Button and field keys for rejection; the nominatebill paths read fields through the linked
 * nomination bill.
 */
package kd.tdc.cadm.common.constants.operation;

public interface RejectConstants {
    /** 按钮标识 */
    String REJECT = "reject";
    String REJECT_ALL = "reject_all";
    String REJECT_PART = "reject_part";

    /** 字段标识 */
    String APPOINT_POSITION_NAME = "nominatebill.aposition.name";
    String DISMISS_POSITION_NAME = "nominatebill.dposition.name";
    String FIELD_APPOINT_STATUS = "nominatebill.appointstatus";
    String ACT_STATUS = "actstatus";
    /**
     * Maps to textedittitle, the same value as WithdrawConstants.WITHDRAW_REASON.
     */
    String REJECT_REASON = "textedittitle";
}
