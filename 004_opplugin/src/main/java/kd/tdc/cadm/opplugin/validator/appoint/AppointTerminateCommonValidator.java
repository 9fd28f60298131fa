/*
 * Allows a bill to be terminated only when both its appointment process status and its nomination
 * status fall in allowed sets. Failing either check adds one fatal error for that bill. Like the
 * delete and unsubmit checks, it reads only the submitted entity.
 */
package kd.tdc.cadm.opplugin.validator.appoint;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;

/**
 * 终止任免流程
 * 校验器
 */
public class AppointTerminateCommonValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject appointBill = dataEntity.getDataEntity();
            String appointStatus = appointBill.getString("appointstatus");
            String nominateStatus = appointBill.getString("nominatestatus");
            //任免状态：仅可终止正常、重新提交状态的单据
            List<String> canTerminatedNominateStatus = Lists.newArrayList(NominateStatusEnum.SUCCESS_NOMINATE.getVal(), NominateStatusEnum.RESUBMIT_NOMINATE.getVal());
            //任免流程：仅可终止正在任免流程中和待重新提交的单据
            List<String> canTerminatedAppointStatus = Lists.newArrayList(AppointStatusEnum.WAIT_APPOINT.getVal(), AppointStatusEnum.ING_APPOINT.getVal());
            // Both conditions must hold. For example, a bill in ING_APPOINT whose nominate status
            // is neither SUCCESS_NOMINATE nor RESUBMIT_NOMINATE is rejected. So is a
            // SUCCESS_NOMINATE bill whose appointment status is neither WAIT_APPOINT nor
            // ING_APPOINT. Both lists are rebuilt for each bill.
            if (!canTerminatedAppointStatus.contains(appointStatus) || !canTerminatedNominateStatus.contains(nominateStatus)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("只可终止任免流程中或待重新提交的单据", "AppointTerminateCommonValidator_0", "tdc-cadm-opplugin", new Object[0]));
            }
        }
    }
}
