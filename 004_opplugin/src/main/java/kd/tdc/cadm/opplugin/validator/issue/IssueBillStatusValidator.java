/*
 * Checks, before an operation on issue application bills, that each bill's stored issue status is
 * still one of the statuses passed to the constructor. validate queries issuestatus for every bill
 * id in one service call and builds an id-to-status map. It adds a fatal "refresh the page" error
 * to any bill whose status is outside the allowed list.
 */
package kd.tdc.cadm.opplugin.validator.issue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;

/**
 * @description  发行申请单，单据状态需要处于允许的状态
 */
public class IssueBillStatusValidator extends HRDataBaseValidator {
    private static final IssueBillApplicationService issueBillApplicationService = ServiceFactory.getService(
            IssueBillApplicationService.class);

    /**
     * 允许校验的发行申请单状态列表
     */
    private final List<String> validateIssueStatus;

    /**
     * The caller picks the allowed statuses for each operation, and the list is read on every
     * validate call.
     */
    public IssueBillStatusValidator(List<String> validateStatus) {
        this.validateIssueStatus = validateStatus;
    }

    @Override
    public void validate() {
        super.validate();

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Object> billIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).collect(
                Collectors.toList());

        //单据id - >状态map
        DynamicObject[] issueBills = issueBillApplicationService.queryIssueBillById("issuestatus", billIds);
        // No merge function is given, so the query result must hold each id once; toMap throws
        // IllegalStateException on a repeated key.
        Map<Long, String> statusMap = Arrays.stream(issueBills).collect(
                Collectors.toMap(issueBill -> issueBill.getLong("id"),
                        issueBill -> issueBill.getString("issuestatus")));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The bill key is cast to Long, so it must be a Long for the map lookup to match the
            // ids read with getLong.
            Long billPkId = (Long) dataEntity.getBillPkId();
            // A bill missing from the query result yields null here, and null passes only if the
            // allowed list itself contains null.
            String issueStatus = statusMap.get(billPkId);
            if (!validateIssueStatus.contains(issueStatus)) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("单据状态已改变，请手动刷新页面。",
                                "IssueBillStatusValidator_0", "tdc-cadm-opplugin"));
            }
        }
    }
}
