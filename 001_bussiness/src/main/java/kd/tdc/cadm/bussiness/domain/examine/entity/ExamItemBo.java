package kd.tdc.cadm.bussiness.domain.examine.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One exam item of a cooperation bill entry: the item's id, name and description and the score
 * given (may be null).
 */
public class ExamItemBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String examItemId;
    private final String examItemName;
    private final String description;
    private final BigDecimal score;

    public ExamItemBo(String examItemId, String examItemName, String description, BigDecimal score) {
        this.examItemId = examItemId;
        this.examItemName = examItemName;
        this.description = description;
        this.score = score;
    }

    public String getExamItemId() {
        return examItemId;
    }

    public String getExamItemName() {
        return examItemName;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getScore() {
        return score;
    }
}
