/*
 * Guards the urge action on an exped cooperation task: the task must be to-be-handled, and a
 * repeat urge is refused while less than half an hour has passed since urgetime. A single bill,
 * found by the id variable in the operation options, decides the result for each entity in the
 * batch. The remaining wait is given in minutes and seconds.
 */
package kd.tdc.cadm.opplugin.validator.exped;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedCoopBillApplicationService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.common.constants.AppointCommonConstants;

public class ExpedCoopUrgeValidator extends HRDataBaseValidator {
    private static final ExpedCoopBillApplicationService expedCoopService = ServiceFactory.getService(ExpedCoopBillApplicationService.class);

    public ExpedCoopUrgeValidator() {
        super();
    }

    @Override
    public void validate() {
        super.validate();

        // The operation must supply a numeric id option, because Long.valueOf throws when it is
        // missing or malformed.
        Long id = Long.valueOf(this.getOption().getVariableValue("id"));
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject expedCoop = expedCoopService.queryExpedCoopBillById("coopstatus,urgetime", id);
            String coopStatus = expedCoop.getString("coopstatus");
            // A wrong status here is added with addErrorMessage, not as a fatal error as in the
            // exam cooperation urge check.
            if (!ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只可催办协作处理状态=待处理的转正考察协作任务！",
                        "ExpedCoopUrgeValidator_0", "tdc-cadm-opplugin"));
            } else {
                // 判断是否可以进行催办，根据当前时间和上次催办时间判断
                Date urgeTime = expedCoop.getDate("urgetime");
                if (urgeTime != null) {
                    long pastMills = System.currentTimeMillis() - urgeTime.getTime();
                    long halfHourMills = AppointCommonConstants.MILLISECONDS_HALF_HOUR;
                    // Only an urge inside the window blocks; at exactly the window length or
                    // later, the urge may be sent again.
                    if (pastMills < halfHourMills) {
                        long waitMinutesTime = (halfHourMills - pastMills) / 1000 / 60;
                        // Seconds are the remainder after whole minutes; for example, 59,999 ms
                        // left gives 59 s, which is 0 minutes and 59 seconds.
                        long waitSecondsTime = ((halfHourMills - pastMills) / 1000) % 60;
                        this.addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("该协办已发送过催办消息，再次发送请等待{0}分{1}秒",
                                "ExpedCoopUrgeValidator_1", "tdc-cadm-opplugin"), waitMinutesTime, waitSecondsTime));
                    }
                }
            }
        }
    }

}
