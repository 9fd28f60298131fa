/*
 * Refuses the reject operation for exam bills whose stored examinestatus is not accepted by
 * ExamineStatusEnum.canBeRejected. All bill ids of the batch are fetched in one query and indexed
 * by id. Each entity is then matched to its stored row.
 */
package kd.tdc.cadm.opplugin.validator.examine;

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
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;

/**
 * 考察驳回校验器
 */
public class ExamineBillRejectValidator extends HRDataBaseValidator {

    private static final ExamineBillApplicationService examineBillApplicationService = ServiceFactory.getService(ExamineBillApplicationService.class);

    public ExamineBillRejectValidator() {
        super();
    }

    @Override
    public void validate() {
        super.validate();

        ExtendedDataEntity[] dataEntities = getDataEntities();
        // An empty batch has nothing to check, and returning here also avoids running a query with
        // no ids.
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // 批量校验所有考察单据是否可以执行驳回操作
        List<Object> billPkIds = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getBillPkId)
                .collect(Collectors.toList());
        DynamicObject[] bills = examineBillApplicationService.queryExamineBillById("examinestatus", billPkIds);
        Map<Long, DynamicObject> billMap = Arrays.stream(bills)
                .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (v1, v2) -> v1));
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = billMap.get(dataEntity.getDataEntity().getLong("id"));
            // A bill with no stored row fails the same way as one whose status cannot be rejected.
            if (bill == null || !ExamineStatusEnum.canBeRejected(bill.getString("examinestatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("只可驳回待考察、考察中状态的单据。",
                        "ExamineBillRejectValidator_1", "tdc-cadm-opplugin"));
            }
        }
    }
}
