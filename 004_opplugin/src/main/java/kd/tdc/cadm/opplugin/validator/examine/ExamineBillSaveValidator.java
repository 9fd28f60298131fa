/*
 * Lets an exam bill be saved only while its stored status is to-be-examined or in-examination;
 * otherwise the user is told the status has changed and should refresh. Each entity triggers its
 * own single-id query that reads just examinestatus.
 */
package kd.tdc.cadm.opplugin.validator.examine;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;

/**
 * 考察单保存校验
 */
public class ExamineBillSaveValidator extends HRDataBaseValidator {

    /**
     * The service is resolved once at class load and shared by all instances.
     */
    private static final ExamineBillApplicationService examineBillApplicationService = ServiceFactory.getService(ExamineBillApplicationService.class);

    public ExamineBillSaveValidator() {
        super();
    }

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject[] bills = examineBillApplicationService.queryExamineBillById("examinestatus", Lists.newArrayList(dataEntity.getBillPkId()));
            // An empty result gives a null status, which matches neither allowed value and so
            // produces the error.
            String examineStatus = bills.length == 0 ? null : bills[0].getString("examinestatus");
            if (!ExamineStatusEnum.TO_BE_EXAMINE.getNumber().equals(examineStatus) && !ExamineStatusEnum.IN_EXAMINE.getNumber().equals(examineStatus)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("单据状态已改变，请手动刷新页面。",
                        "ExamineBillSaveValidator_1", "tdc-cadm-opplugin"));
            }
        }
    }
}
