/*
 * Guards the urge action on an exam cooperation task: the task must still be to-be-handled, and a
 * new urge is refused until half an hour has passed since the last one. The bill is looked up by
 * the id variable passed in the operation options. That one bill's coopstatus and urgetime decide
 * the outcome for every entity in the batch, and the remaining wait is reported in minutes and
 * seconds.
 */
package kd.tdc.cadm.opplugin.validator.examine;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamCoopBillApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.common.constants.AppointCommonConstants;

public class ExamCoopUrgeValidator extends HRDataBaseValidator {

    private static final ExamCoopBillApplicationService examCoopBillApplicationService = ServiceFactory.getService(ExamCoopBillApplicationService.class);

    public ExamCoopUrgeValidator() {
        super();
    }

    @Override
    public void validate() {
        super.validate();

        // The operation must supply a numeric id variable, because Long.valueOf throws if it is
        // absent or not a number.
        Long id = Long.valueOf(this.getOption().getVariableValue("id"));

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject examCoop = examCoopBillApplicationService.queryExamCoopBillById("coopstatus,urgetime", id);
            String coopStatus = examCoop.getString("coopstatus");
            if (!ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("只可催办协作处理状态=待处理的考察记录协作任务",
                    "ExamCoopUrgeValidator_0", "tdc-cadm-opplugin"));
            } else {
                // 判断是否可以进行催办，根据当前时间和上次催办时间判断
                Date urgeTime = examCoop.getDate("urgetime");
                // A null urgetime means no urge has been sent yet, so no waiting period applies.
                if (urgeTime != null) {
                    long pastMills = System.currentTimeMillis() - urgeTime.getTime();
                    long halfHourMills = AppointCommonConstants.MILLISECONDS_HALF_HOUR;
                    if (pastMills < halfHourMills) {
                        // The remaining time is split by integer division; for example, 125,500 ms
                        // left gives 125 s, which is 2 minutes and 5 seconds, and fractions of a
                        // second are dropped.
                        long waitMinutesTime = (halfHourMills - pastMills) / 1000 / 60;
                        long waitSecondsTime = ((halfHourMills - pastMills) / 1000) % 60;
                        this.addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("该协办已发送过催办消息，再次发送请等待{0}分{1}秒",
                            "ExamCoopUrgeValidator_1", "tdc-cadm-opplugin"), waitMinutesTime, waitSecondsTime));
                    }
                }
            }

        }
    }
}
