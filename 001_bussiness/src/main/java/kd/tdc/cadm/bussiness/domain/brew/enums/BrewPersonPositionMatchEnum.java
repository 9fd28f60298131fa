/*
 * Maps the codes "10" through "60" to six person-to-position match dimensions, each paired with a
 * MultiLangEnumBridge that loads its localized display name each time getName is called rather
 * than caching it. The static getName(String) scans values() in declaration order, compares each
 * constant's code with the argument, and returns null when none matches.
 */
package kd.tdc.cadm.bussiness.domain.brew.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

public enum BrewPersonPositionMatchEnum {
    DIPLOMA("10", new MultiLangEnumBridge("学历", "BrewPersonPositionMatchEnum_0", Constants.TDC_CADM_BUSINESS)),
    AGE("20", new MultiLangEnumBridge("年龄", "BrewPersonPositionMatchEnum_1", Constants.TDC_CADM_BUSINESS)),
    KNOWLEDGE("30", new MultiLangEnumBridge("知识", "BrewPersonPositionMatchEnum_2", Constants.TDC_CADM_BUSINESS)),
    SKILL("40", new MultiLangEnumBridge("技能", "BrewPersonPositionMatchEnum_3", Constants.TDC_CADM_BUSINESS)),
    ABILITY("50", new MultiLangEnumBridge("能力", "BrewPersonPositionMatchEnum_4", Constants.TDC_CADM_BUSINESS)),
    EXPERIENCE("60", new MultiLangEnumBridge("经验", "BrewPersonPositionMatchEnum_5", Constants.TDC_CADM_BUSINESS));

    private final String number;

    private final MultiLangEnumBridge bridge;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    BrewPersonPositionMatchEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    /**
     * The comparison calls equals on the constant's code, so a null argument matches nothing and
     * yields null instead of throwing.
     */
    public static String getName(String number) {
        BrewPersonPositionMatchEnum[] matchEnums = BrewPersonPositionMatchEnum.values();
        for (BrewPersonPositionMatchEnum matchEnum : matchEnums) {
            if (matchEnum.number.equals(number)) {
                return matchEnum.getName();
            }
        }
        return null;
    }

    /**
     * The key sits in a nested holder because enum constants are built before the enum's own
     * static fields, so the constructor arguments above could not use a static field of this enum.
     */
    private static class Constants {
        public static final String TDC_CADM_BUSINESS = "tdc-cadm-business";
    }
}
