/*
 * Scheduled background job that moves tenure records whose real positive date has arrived into the
 * assumed tenure status and the done positive status. It asks the tenure application service for
 * candidate records and filters them in memory against the current time. It stamps each kept
 * record with the running user and time, then hands all of them back to the same service in one
 * update call.
 */
package kd.tdc.cadm.formplugin.web.task.tenure;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;

/**
 * @description: 根据拟任日期改变状态的后台任务
 **/
public class ChangeTenureStatusTask extends AbstractTask {

    private static final TenureApplicationService tenureService = ServiceFactory.getService(TenureApplicationService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // The time is read once, so every record in a run is compared with the same instant and
        // gets the same modify time.
        Date currDate = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] beEffectiveData = tenureService.queryBeEffectiveData();
        if (HRArrayUtils.isEmpty(beEffectiveData)) {
            return;
        } else {
            DynamicObjectCollection beUpdateData = new DynamicObjectCollection();
            Arrays.stream(beEffectiveData).forEach(tenureDy -> {
                // 当前时间>=拟任日期->在任（任免状态）-已拟任（拟任状态）
                if (currDate.compareTo(tenureDy.getDate("realpositivedate")) >= 0) {
                    tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
                    tenureDy.set("positivestatus", PositiveStatusEnum.DONE.getNumber());
                    tenureDy.set("modifier", currUserId);
                    tenureDy.set("modifytime", currDate);
                    beUpdateData.add(tenureDy);
                }
            });
            // Records whose date is still ahead are left out and keep their state until a later
            // run; the update call is made even when no record qualified.
            tenureService.updateData(beUpdateData.toArray(new DynamicObject[0]));
        }
    }
}
