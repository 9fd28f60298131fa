/*
 * Keys for the recommendation lists, with one set for persons and one for departments.
 */
package kd.tdc.cadm.common.constants.nominate;

/**智能推荐常量*/
public interface RecommendConstants {
    /**填报人*/
    String REFERRER = "referrer";
    /**
     * 预设推荐名单视图
     */
    String PERRECMDDATE = "perrecmddate";
    /**
     * PERRECMDREASON and PERRECMDATTACH complete the person trio that PERRECMDDATE starts; the
     * DEPT keys below repeat the trio with a dept prefix.
     */
    String PERRECMDREASON = "perrecmdreason";
    String PERRECMDATTACH = "perrecmdattach";

    /**部门预设推荐名单*/
    String INDEX = "index";
    String RECMDDEPT = "recmddept";
    String DEPTRECMDDATE = "deptrecmddate";
    String DEPTRECMDREASON = "deptrecmdreason";
    String DEPTRECMDATTACH = "deptrecmdattach";

    /**
     * 操作状态
     */
    String OPERATION_STATUS = "OperationStatus";
}
