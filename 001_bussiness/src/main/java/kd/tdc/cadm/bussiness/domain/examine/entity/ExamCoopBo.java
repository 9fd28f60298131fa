/*
 * Holds one examination coop as passed between layers: its id, group name, result, remaining days,
 * urge flag, comment, status and its examination items. It only stores values through plain
 * getters and setters with no checks. It implements Serializable, so instances can be serialized
 * along with their item list.
 */
package kd.tdc.cadm.bussiness.domain.examine.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class ExamCoopBo implements Serializable {

    /**
     * Fixed serial id; changing it stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = -8364249747889461055L;
    /**
     * 关联的考察合作方id
     */
    private Long coopId;
    /**
     * 合作方名称
     */
    private String itemGroupName;
    /**
     * 考察结果
     */
    private String coopResult;
    /**
     * 剩余天数
     */
    private BigDecimal remainingDays;
    /**
     * 是否可以催办
     */
    private Boolean canUrge;

    /**
     * 合作方批注
     */
    private String coopComment;

    /**
     * 合作方状态
     */
    private String coopStatus;
    /**
     * 考察项
     */
    private List<ExamItemBo> examItemBoList;


    /**
     * Sets six of the eight fields; coopComment and coopStatus stay null until their setters are
     * called. There is no no-argument constructor.
     */
    public ExamCoopBo(Long coopId, String itemGroupName, String coopResult, BigDecimal remainingDays, Boolean canUrge, List<ExamItemBo> examItemBoList) {
        this.coopId = coopId;
        this.itemGroupName = itemGroupName;
        this.coopResult = coopResult;
        this.remainingDays = remainingDays;
        this.canUrge = canUrge;
        this.examItemBoList = examItemBoList;
    }

    public Long getCoopId() {
        return coopId;
    }

    public void setCoopId(Long coopId) {
        this.coopId = coopId;
    }


    public String getItemGroupName() {
        return itemGroupName;
    }

    public void setItemGroupName(String itemGroupName) {
        this.itemGroupName = itemGroupName;
    }

    public BigDecimal getRemainingDays() {
        return remainingDays;
    }

    public void setRemainingDays(BigDecimal remainingDays) {
        this.remainingDays = remainingDays;
    }

    /**
     * Returns the stored list itself, so changes made through it affect this object.
     */
    public List<ExamItemBo> getExamItemBoList() {
        return examItemBoList;
    }

    public void setExamItemBoList(List<ExamItemBo> examItemBoList) {
        this.examItemBoList = examItemBoList;
    }

    /**
     * Returns the wrapper, which is null if null was passed in; unboxing it directly would then
     * throw.
     */
    public Boolean getCanUrge() {
        return canUrge;
    }

    public void setCanUrge(Boolean canUrge) {
        this.canUrge = canUrge;
    }

    public String getCoopResult() {
        return coopResult;
    }

    public void setCoopResult(String coopResult) {
        this.coopResult = coopResult;
    }

    public String getCoopComment() {
        return coopComment;
    }

    public void setCoopComment(String coopComment) {
        this.coopComment = coopComment;
    }

    public String getCoopStatus() {
        return coopStatus;
    }

    public void setCoopStatus(String coopStatus) {
        this.coopStatus = coopStatus;
    }
}
