/*
 * Holds field key strings for tenure records; most are plain lowercase keys.
 */
package kd.tdc.cadm.common.constants.tenure;

/**
 * @Description 任职期常量
 */
public interface TenureFieldKeyConstants {

    // FIELD
    String TENURE = "tenure";
    /**
     * The value is a dotted path rather than a single field key.
     */
    String PER_NAME = "person.name";
    String TERMINATE_REASON = "terminatereason";
    String IS_SUCCESS = "success";
    String EXPEDCOOPRATIO = "expedcoopratio";
    String PRE_POSITIVE_DATE = "prepositivedate";

    String CADRECAT = "cadrecat";
    String PLAN_END_DATE = "planenddate";

}
