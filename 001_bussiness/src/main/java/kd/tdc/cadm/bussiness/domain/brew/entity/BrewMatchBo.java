/*
 * Holds one evaluation item's outcome for one candidate employee in one brew bill: the employee,
 * the bill, the current and target positions, the item number and localized text for the person's
 * situation and the position requirement. BrewMatchEntityService copies each field into the
 * same-named column of cadm_brewmatch on insert and pairs existing rows by item number on update.
 */
package kd.tdc.cadm.bussiness.domain.brew.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 酝酿评估结果明细 业务实体
 */
public class BrewMatchBo implements Serializable {
    /**
     * Fixed so serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 2237843989352632552L;
    // 员工ID
    private Long candEmployeeId;
    // 酝酿评估单
    private Long brewBillId;
    // 员工任职岗位ID
    private Long personPositionId;
    // 拟任岗位
    private Long matchPositionId;
    // 评估项目编号
    private String matchItemNumber;
    // 员工情况
    private ILocaleString personInfo;
    // 岗位要求
    private ILocaleString positionReq;
    // 评估结果
    private String matchResult;


    /**
     * Result codes as fixed strings "10", "20" and "30", read through getMatchCode rather than by
     * ordinal or name.
     */
    public static enum MatchCode {
        //    评估结果-符合岗位要求
        FIT("10"),
        //    评估结果-不符合岗位要求
        UNFIT("20"),
        //    评估结果-默认值
        DEFAULT("30");

        private String matchCode;

        private MatchCode(String matchCode) {
            this.matchCode = matchCode;
        }

        public String getMatchCode() {
            return matchCode;
        }
    }

    public Long getCandEmployeeId() {
        return candEmployeeId;
    }

    public void setCandEmployeeId(Long candEmployeeId) {
        this.candEmployeeId = candEmployeeId;
    }

    public Long getBrewBillId() {
        return brewBillId;
    }

    public void setBrewBillId(Long brewBillId) {
        this.brewBillId = brewBillId;
    }

    public Long getPersonPositionId() {
        return personPositionId;
    }

    public void setPersonPositionId(Long personPositionId) {
        this.personPositionId = personPositionId;
    }

    public Long getMatchPositionId() {
        return matchPositionId;
    }

    public void setMatchPositionId(Long matchPositionId) {
        this.matchPositionId = matchPositionId;
    }

    public String getMatchItemNumber() {
        return matchItemNumber;
    }

    /**
     * The item number is the key that pairs a business object with a stored row of the same
     * employee; on such an update only personInfo, positionReq and matchResult are copied.
     */
    public void setMatchItemNumber(String matchItemNumber) {
        this.matchItemNumber = matchItemNumber;
    }

    public ILocaleString getPersonInfo() {
        return personInfo;
    }

    public void setPersonInfo(ILocaleString personInfo) {
        this.personInfo = personInfo;
    }

    public ILocaleString getPositionReq() {
        return positionReq;
    }

    public void setPositionReq(ILocaleString positionReq) {
        this.positionReq = positionReq;
    }

    /**
     * Plain string; nothing in this class limits it to a MatchCode value.
     */
    public String getMatchResult() {
        return matchResult;
    }

    public void setMatchResult(String matchResult) {
        this.matchResult = matchResult;
    }
}
