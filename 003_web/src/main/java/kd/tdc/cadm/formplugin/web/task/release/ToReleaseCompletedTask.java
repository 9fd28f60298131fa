/*
 * Scheduled job that completes appointment releases. It loads cadm_appointrelease bills in
 * BE_EFFECTIVE status and compares each release time with today, both cut down to the day. A bill
 * whose release day is today or earlier becomes COMPLETED, and its release time is stored
 * truncated to the day. It also gets a processing time from ReleaseValidateHelper.dateConvert, the
 * handler value from UserServiceHelper, and a modify time, and its workflow instance id is
 * collected. After all queried bills are saved, the collected instances' pending tasks are
 * batch-consented with an empty opinion.
 */
package kd.tdc.cadm.formplugin.web.task.release;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.domain.release.ReleaseValidateHelper;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;

/**
 * @Description 定时任务，将投放状态改为已投放
 */
public class ToReleaseCompletedTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(ToReleaseCompletedTask.class);
    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("start run release task");
        // 将投放单调整为已投放状态
        releaseBeEffectiveCore();
        LOG.info("end run release task");
    }

    private void releaseBeEffectiveCore() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("cadm_appointrelease");
        QFilter statusFilter = new QFilter("releasestatus", "=", ReleaseStatusEnum.BE_EFFECTIVE.getNum());
        DynamicObject[] dynamicObjects = serviceHelper.query("id,releasestatus," +
                "releasetime,modifytime,billno,relsdealtime,subhandler,instanceid", new QFilter[]{statusFilter});
        // With no BE_EFFECTIVE bills the method returns before saving or calling the workflow
        // service.
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            return;
        }
        Date date = new Date();
        // Truncating both sides compares whole days. For example, a release at 15:30 today and a
        // run at 09:00 today give equal days, so the bill is released.
        Date currDate = HRDateTimeUtils.truncateDate(date);
        List<Long> insIds = new ArrayList<>();
        // Bills without a release time are filtered out and stay BE_EFFECTIVE.
        Arrays.stream(dynamicObjects).filter(releaseBill -> !ObjectUtils.isEmpty(releaseBill.getDate("releasetime")))
                .forEach(releaseBill -> {
                    Date relsDate = HRDateTimeUtils.truncateDate(releaseBill.getDate("releasetime"));
                    // dayBefore or dayEquals lets both past and same-day releases qualify; future
                    // days are left for a later run.
                    if (HRDateTimeUtils.dayBefore(relsDate, currDate) || HRDateTimeUtils.dayEquals(relsDate, currDate)) {
                        LOG.info("start release billno: " + releaseBill.getString("billno"));
                        releaseBill.set("releasestatus", ReleaseStatusEnum.COMPLETED.getNum());
                        releaseBill.set("releasetime", relsDate);
                        // The processing time is set only when dateConvert returns non-null;
                        // otherwise the stored value is kept.
                        Date newRelsDate = ReleaseValidateHelper.dateConvert(date);
                        if (newRelsDate != null) {
                            releaseBill.set("relsdealtime", newRelsDate);
                        }
                        // Records the value UserServiceHelper.getCurrentUser returns for the
                        // "number" property as the handler.
                        releaseBill.set("subhandler", UserServiceHelper.getCurrentUser("number"));
                        releaseBill.set("modifytime", date);
                        // Instance ids are gathered in the same order the bills are changed.
                        insIds.add(releaseBill.getLong("instanceid"));
                    }
                });
        // Saves every queried bill, including those left unchanged, before any workflow task is
        // consented.
        serviceHelper.save(dynamicObjects);
        // 批量同意启动的工作流任务
        ACTV_SERVICE.batchConsentTask(insIds, "");
    }
}
