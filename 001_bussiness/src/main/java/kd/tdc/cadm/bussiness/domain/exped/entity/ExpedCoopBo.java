/*
 * Carries one cooperation party's actual examination details for display: its id, project group
 * name, result, comment, day count, status and a list of ExamItemBo items. All fields are set
 * together through the constructor and read or replaced through plain accessors. Because the class
 * is Serializable, its non-transient fields, the ExamItemBo list included, must also be
 * serializable if it is sent across a serialized boundary.
 */
package kd.tdc.cadm.bussiness.domain.exped.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tdc.cadm.bussiness.domain.examine.entity.ExamItemBo;

/**
 * 考察合作方真实考察信息封装
 */
public class ExpedCoopBo implements Serializable {

    /**
     * 考察合作方ID
     */
    private Long coopId;

    // 考察项目组
    private String itemGroupName;
    // 考察结果
    private String coopResult;
    // 考察意见与建议
    private String coopComment;
    // 剩余天数/已逾期天数
    private BigDecimal remainingDays;
    // 考察项信息
    private List<ExamItemBo> examItemBoList;
    // 考察合作方状态
    private String coopStatus;

    /**
     * Arguments go to fields in the same order; the list is stored by reference, so later changes
     * the caller makes to it show up here.
     */
    public ExpedCoopBo(Long coopId, String itemGroupName, String coopResult, String coopComment, BigDecimal remainingDays, List<ExamItemBo> examItemBoList, String coopStatus) {
        this.coopId = coopId;
        this.itemGroupName = itemGroupName;
        this.coopResult = coopResult;
        this.coopComment = coopComment;
        this.remainingDays = remainingDays;
        this.examItemBoList = examItemBoList;
        this.coopStatus = coopStatus;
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
     * Returns the stored list itself, not a copy, so changes made through it alter this object.
     */
    public List<ExamItemBo> getExamItemBoList() {
        return examItemBoList;
    }

    public void setExamItemBoList(List<ExamItemBo> examItemBoList) {
        this.examItemBoList = examItemBoList;
    }

    public String getCoopStatus() {
        return coopStatus;
    }

    public void setCoopStatus(String coopStatus) {
        this.coopStatus = coopStatus;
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
}
