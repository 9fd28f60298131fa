/*
 * Allows starting an exam only on bills whose database status is to-be-examined or in-examination.
 * As in the save check, each entity is queried separately by its primary key and compared against
 * the two allowed status numbers. Failures are logged before the error is added.
 */
package kd.tdc.cadm.opplugin.validator.examine;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;

public class ExamineBillStartValidator extends HRDataBaseValidator {

    private final static Log LOG = LogFactory.getLog(ExamineBillStartValidator.class);

    private static final ExamineBillApplicationService examineBillApplicationService = ServiceFactory.getService(ExamineBillApplicationService.class);

    public ExamineBillStartValidator() {
        super();
    }

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject[] bills = examineBillApplicationService.queryExamineBillById("examinestatus,examplan", Lists.newArrayList(dataEntity.getBillPkId()));
            // An empty query result yields a null status, so a bill missing from the database
            // cannot be started.
            String examineStatus = bills.length == 0 ? null : bills[0].getString("examinestatus");
            if (!ExamineStatusEnum.TO_BE_EXAMINE.getNumber().equals(examineStatus) && !ExamineStatusEnum.IN_EXAMINE.getNumber().equals(examineStatus)) {
                // The log line carries no bill id, so it only signals that some entity in the
                // batch failed.
                LOG.info("ExamineBillStartValidator fail");
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("只能对考察状态为待考察、考察中的考察单据启动考察",
                        "ExamineBillStartValidator_1", "tdc-cadm-opplugin"));
            }
        }
    }
}
