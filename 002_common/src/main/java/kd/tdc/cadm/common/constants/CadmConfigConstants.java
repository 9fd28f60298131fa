package kd.tdc.cadm.common.constants;

/**
 *
 * Cadm模块 参数配置 常量信息类
 */
public interface CadmConfigConstants {
	/**
	 * 获取参数配置前缀
	 */
	String PRE_KEY = ":cadm_config:";

	/**
	 *  参数配置的 参数标识
	 */
	String FIELD_KEY = "key";

	/**
	 *  参数配置的 参数值
	 */
	String FIELD_VALUE = "value";
}
