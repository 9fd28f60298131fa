/*
 * Scheduled job that moves publicity bills from BE_EFFECTIVE to IN_PUBLIC. It loads every
 * BE_EFFECTIVE bill with its start date. For each bill with a start date, when
 * HRDateTimeUtils.dayBefore(now, start date) is false, it sets the new status and stamps the
 * modifier with the task's user and the modify time with now. Bills without a start date are left
 * unchanged.
 */
package kd.tdc.cadm.formplugin.web.task.publicity;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;

/**
 * @Description: 定时任务，将公示单据转为公示中
 */
public class ToInPublicityTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(ToInPublicityTask.class);
    private static final PublicityBillApplicationService publicityBillApplicationService = ServiceFactory.getService(PublicityBillApplicationService.class);

    /**
     * 执行任务
     *
     * @param requestContext RequestContext
     * @param map            Map<String, Object>
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DynamicObject[] pubBills = publicityBillApplicationService.queryByPubStatus("id,pubstatus," +
                "pubstartdate,modifier,modifytime", PublicityStatusEnum.BE_EFFECTIVE.getPubStatus());
        // An empty query result ends the run early, with a log line and no update call.
        if (HRObjectUtils.isEmpty(pubBills)) {
            LOG.info("There-is-no-data-to-update");
            return;
        }
        Date currentDate = new Date();
        long currUserId = requestContext.getCurrUserId();
        Arrays.stream(pubBills).forEach(pubBill -> {
            if (Objects.isNull(pubBill.getDate("pubstartdate"))) {
                return;
            }
            // Negates dayBefore(now, start date), so a bill switches once the current time is no
            // longer a day before its start date.
            if (!HRDateTimeUtils.dayBefore(currentDate, pubBill.getDate("pubstartdate"))) {
                pubBill.set("pubstatus", PublicityStatusEnum.IN_PUBLIC.getPubStatus());
                // The modifier is the user id from the task's request context, not a user taken
                // from the bill.
                pubBill.set("modifier", currUserId);
                pubBill.set("modifytime", currentDate);
            }
        });
        // Every queried bill is passed to update, including those whose start date has not come
        // yet and were left unchanged.
        publicityBillApplicationService.update(pubBills);
    }
}
