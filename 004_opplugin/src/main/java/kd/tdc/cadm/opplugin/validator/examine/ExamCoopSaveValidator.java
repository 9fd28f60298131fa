/*
 * Blocks saving an exam cooperation task unless the copy stored in the database is still in the
 * to-be-handled state. For each entity in the operation it reloads only the coopstatus field by
 * that entity's own id. The check therefore uses the persisted status rather than whatever the
 * form submitted, and each failure is logged with the bill number.
 */
package kd.tdc.cadm.opplugin.validator.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamCoopBillApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;

public class ExamCoopSaveValidator extends HRDataBaseValidator {

    private final static Log LOG = LogFactory.getLog(ExamCoopSaveValidator.class);

    /**
     * The service is resolved once when the class loads and is shared by every instance of this
     * validator.
     */
    private static final ExamCoopBillApplicationService examCoopBillApplicationService = ServiceFactory.getService(ExamCoopBillApplicationService.class);

    public ExamCoopSaveValidator() {
        super();
    }

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject examCoop = dataEntity.getDataEntity();
            long billId = examCoop.getLong("id");
            String billNo = examCoop.getString("billno");
            DynamicObject examCoopInDb = examCoopBillApplicationService.queryExamCoopBillById("coopstatus", billId);
            // A missing row leaves the status null, which fails the equality test below, so a bill
            // with no stored row is rejected like any other bill that is not pending.
            String coopStatusInDb = examCoopInDb == null ? null : examCoopInDb.getString("coopstatus");
            if (!ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatusInDb)) {
                LOG.info("examCoopStatus anomaly, billNo: {}, coopStatus: {}", billNo, coopStatusInDb);
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("只能提交考察协作状态=待处理的考察记录协作任务。",
                    "ExamCoopSaveValidator_0", "tdc-cadm-opplugin"));
            }
        }
    }
}
