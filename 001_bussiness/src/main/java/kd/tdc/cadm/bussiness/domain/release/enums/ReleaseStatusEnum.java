/*
 * Defines the release statuses, and each one pairs a stored string code with a broader
 * StatusTypeEnum category and a localized display name. A static map, built once from values(),
 * turns a stored code back into its constant. Three static checks read a raw code and report which
 * actions a bill in that status allows: withdraw only from BE_EFFECTIVE, release from BE_RELEASE
 * or RE_PUBLICIZED, and reject from any of those three.
 */
package kd.tdc.cadm.bussiness.domain.release.enums;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * 任免发布 相关状态
 */
public enum ReleaseStatusEnum {

	/**
	 * 已删除
	 */
	DEL("-1", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已删除", "ReleaseStatusEnum_6", "tdc-cadm-business")),

	/**
	 * 未触发
	 */
	NOT_TRIGGER("0", StatusTypeEnum.INVALID, new MultiLangEnumBridge("未触发", "ReleaseStatusEnum_0", "tdc-cadm-business")),


	/**
	 * 待发布
	 */
	BE_RELEASE("1", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待发布", "ReleaseStatusEnum_1", "tdc-cadm-business")),

	/**
	 * 待发布生效<br/>
	 * ：发布日期大于当前，发布成功
	 */
	BE_EFFECTIVE("2", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待发布生效", "ReleaseStatusEnum_2", "tdc-cadm-business")),

	/**
	 * 发布完成<br/>
	 * ：发布成功时
	 */
	COMPLETED("3", StatusTypeEnum.COMPLETED, new MultiLangEnumBridge("发布完成", "ReleaseStatusEnum_3", "tdc-cadm-business")),

	/**
	 * 待重新发布
	 */
	RE_PUBLICIZED("4", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待重新发布", "ReleaseStatusEnum_4", "tdc-cadm-business")),

	/**
	 * 已终止<br/>
	 * ：后续流程终止
	 */
	TERMINATED("5", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已终止", "ReleaseStatusEnum_5", "tdc-cadm-business")),
	;


	private final String num;
	private final StatusTypeEnum statusType;
	private final MultiLangEnumBridge bridge;
	/**
	 * Keyed by num. Every code is distinct, so no constant overwrites another while the map is
	 * filled.
	 */
	private static final Map<String, ReleaseStatusEnum> RELEASE_STATUS_ENUM_MAP;


	static {
		RELEASE_STATUS_ENUM_MAP = Maps.newHashMapWithExpectedSize(ReleaseStatusEnum.values().length);
		for (ReleaseStatusEnum item : ReleaseStatusEnum.values()) {
			RELEASE_STATUS_ENUM_MAP.put(item.getNum(), item);
		}
	}

	public String getNum() {
		return num;
	}

	ReleaseStatusEnum(String num, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
		this.num = num;
		this.statusType = statusType;
		this.bridge = bridge;
	}

	public String getName() {
		// The display text is loaded on each call, not cached when the constant is built.
		return this.bridge.loadKDString();
	}

	public StatusTypeEnum getStatusType() {
		return statusType;
	}

	/**
	 * Returns null for any code that is not listed, including null itself.
	 */
	public static ReleaseStatusEnum getEnumByVal(String val) {
		return RELEASE_STATUS_ENUM_MAP.get(val);
	}

	/**
	 * The constant's code is on the left of equals, so a null num gives false here and in the two
	 * checks below.
	 */
	public static boolean canBeWithdraw(String num){
		return BE_EFFECTIVE.num.equals(num);
	}

	public static boolean canBeRejected(String num){
		return BE_RELEASE.num.equals(num) || RE_PUBLICIZED.num.equals(num) || BE_EFFECTIVE.num.equals(num);
	}

	public static boolean canBeRelease(String num){
		return BE_RELEASE.num.equals(num) || RE_PUBLICIZED.num.equals(num);
	}
}
