/*
 * Each co-sign result maps to a fixed code: AGREE gives "10", DISAGREE gives "20".
 */
package kd.tdc.cadm.common.enums;

/**
 * @Description:会签结果
 */
public enum ResultEnum {

    /**
     * 同意
     */
    AGREE("10"),

    /**
     * 不同意
     */
    DISAGREE("20");

    private final String number;

    ResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return this.number;
    }
}
