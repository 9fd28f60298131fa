/*
 * Blocks the reject operation on issue application bills whose stored issue status does not allow
 * rejection. validate runs the base checks first. It then loads issuestatus for all bill ids in
 * the batch with one service query and indexes the rows by id. Each entity whose bill is missing,
 * or whose status fails IssueStatusEnum.canBeRejected, gets a fatal error.
 */
package kd.tdc.cadm.opplugin.validator.issue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;

/**
 * @description  发行申请单,驳回单据操作校验器
 */
public class IssueBillRejectValidator extends HRDataBaseValidator {
    /**
     * Fetched once when the class loads and shared by every validator instance.
     */
    private static final IssueBillApplicationService issueApplicationService = ServiceFactory.getService(
            IssueBillApplicationService.class);

    @Override
    public void validate() {
        super.validate();

        // An empty batch skips the query and adds no messages.
        if (!HRArrayUtils.isEmpty(this.dataEntities)) {

            List<Object> billPkIds = Arrays.stream(this.dataEntities).map(
                    ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
            //获取单据id对应的状态
            DynamicObject[] bills = issueApplicationService.queryIssueBillById("issuestatus",
                    billPkIds);
            // When the query returns the same id twice, the merge keeps the first row, so toMap
            // does not throw on duplicates.
            Map<Long, DynamicObject> billMap = Arrays.stream(bills).collect(
                    Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (v1, v2) -> v1));

            //判断是否能够驳回
            for (ExtendedDataEntity dataEntity : dataEntities) {
                //获取状态
                DynamicObject bill = billMap.get(dataEntity.getDataEntity().getLong("id"));
                //只有待签发的单据才能驳回
                if (bill == null || !IssueStatusEnum.canBeRejected(bill.getString("issuestatus"))) {
                    // A bill id absent from the query result is treated like a non-rejectable
                    // status and gets the same message.
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                            "只可驳回待签发的单据。", "IssueBillRejectValidator_0",
                            "tdc-cadm-opplugin"));
                }
            }
        }
    }
}
