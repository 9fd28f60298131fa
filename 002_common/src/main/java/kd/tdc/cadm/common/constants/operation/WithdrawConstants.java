/*
 * Mirrors RejectConstants for withdrawal: the five field keys have the same values, and withdraw
 * buttons take the place of the reject buttons.
 */
package kd.tdc.cadm.common.constants.operation;

public interface WithdrawConstants {
    /** 按钮标识 */
    String WITHDRAW = "withdraw";
    String WITHDRAW_ALL = "withdraw_all";
    String WITHDRAW_PART = "withdraw_part";

    /** 字段标识 */
    String APPOINT_POSITION_NAME = "nominatebill.aposition.name";
    /**
     * Three-step path that goes from nominatebill to its dposition and then to that position's
     * name.
     */
    String DISMISS_POSITION_NAME = "nominatebill.dposition.name";
    String FIELD_APPOINT_STATUS = "nominatebill.appointstatus";
    String ACT_STATUS = "actstatus";
    String WITHDRAW_REASON = "textedittitle";
}
