/*
 * Lists the two issue types, online and offline, with their stored codes "10" and "20".
 */
package kd.tdc.cadm.bussiness.domain.issue.enums;

/**
 * 下发类型
 */
public enum IssueTypeEnum {

    ONLINE("10"), OFFLINE("20");

    private final String number;

    IssueTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

}
