/*
 * Names the tab page controls of the nomination form, plus copy keys that each append copy to a
 * key from NominateConstants, so that appointtype becomes appointtypecopy.
 */
package kd.tdc.cadm.common.constants.nominate;

/**
 * 任免页签视图常量
 */
public interface NominateTabViewConstants {
    /*拿到在builder页面绑定缓存里的数据，这里的值一定要跟builder页面缓存里面对应的key相同*/
    /*tabflex页面 隐藏的标签*/
    String HIDDEN_PAGE = "hiddenPage";
    /*人员酿造页面*/
    String FLEX_POSITION_BREW = "flexpositionbrew";
    /*附件上传控件*/
    String ATTACHMENTPANEL = "attachmentpanel";
    /*部门推荐意见*/
    String RECOMMENDED_SOURCE_FLEX = "recommendedsourceflex";
    /**用于新旧方式*/
    String APPOINT_TYPE_COPY = "appointtypecopy";
    /**
     * The copy keys from here down mirror dposition, dadminorg, dcompany, appointstartdate,
     * appointenddate, apptreasongroup and appointreason in turn.
     */
    String DPOSITION_COPY = "dpositioncopy";
    String DADMINORG_COPY = "dadminorgcopy";
    String DCOMPANY_COPY = "dcompanycopy";
    String APPOINT_START_DATE_COPY = "appointstartdatecopy";
    String APPOINT_END_DATE_COPY = "appointenddatecopy";
    String APPT_REASON_GROUP_COPY = "apptreasongroupcopy";
    String APPOINT_REASON_COPY = "appointreasoncopy";

    //任免信息、离任信息显示用
    String APPOINT_INFO_FLEX = "appointinfoflex";
    String DISMISS_INFO_FLEX = "dismissinfoflex";


}
