/*
 * Keys and identifiers for rule-engine calls.
 */
package kd.tdc.cadm.common.constants;

/**
 *
 * 规则引擎常量类
 */

public interface RuleEngineConstants {
	String BIZ_APP = "bizApp";

	String SCENE_NUMBER = "sceneNumber";

	String BU_NUMBER = "buNumber";

	String INPUT_PARAMS = "inputParams";

	/**
	 * This value is also the leading segment of the two longnumber paths below.
	 */
	String CADM_BASE = "cadm_base";

	/**
	 * The value "executePolicyIds" differs from the constant's name.
	 */
	String POLICY_IDS = "executePolicyIds";

	/**
	 * 人力基础的目录容器
	 */
	String ADMINORG_LONGNUMBER = "cadm_base.org.longnumber";

	/**
	 * 交流任职的目录容器
	 */
	String EXPED_ADMINORG_LONGNUMBER = "cadm_base.affiliateadminorg.longnumber";

	/**
	 * 交流计划
	 */
	String EXPED_PLAN = "cadm_expedplan";
}
