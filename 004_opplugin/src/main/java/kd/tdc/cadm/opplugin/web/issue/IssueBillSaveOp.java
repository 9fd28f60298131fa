/*
 * Save operation for an appointment issue bill. It only adds a status validator built from a
 * one-element list, so a save proceeds only while the bill is in the to-be-issued status.
 */
package kd.tdc.cadm.opplugin.web.issue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;
import kd.tdc.cadm.opplugin.validator.issue.IssueBillStatusValidator;

/**
 * @className IssueBillSaveOp
 * @description 任免发文保存
 */
public class IssueBillSaveOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 仅待下达状态可以进行保存
        List<String> issueStatus = new ArrayList<>(10);
        issueStatus.add(IssueStatusEnum.TOBE_ISSUE.getNumber());
        e.addValidator(new IssueBillStatusValidator(issueStatus));
    }
}
