/*
 * Validates saving an appointment nomination bill. For each entity it first requires the person
 * field. For bills that already exist, it then reloads the stored nominatestatus through the
 * service. It adds a fatal "refresh the page" error when that stored status is the success or the
 * terminate value.
 */
package kd.tdc.cadm.opplugin.validator.nominate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;

/**
 * @description 任命提名单保存操作校验器
 */
public class NominateSaveValidator extends HRDataBaseValidator {
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(
            NominateApplicationService.class);

    @Override
    public void validate() {
        super.validate();

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject entity = dataEntity.getDataEntity();
            //拟任命人员人必填
            DynamicObject person = entity.getDynamicObject("person");
            if (HRObjectUtils.isEmpty(person)) {
                // Reported with addErrorMessage rather than the fatal variant, and the loop still
                // goes on to the status check for the same entity.
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "请填写“拟任命员工”", "NominateSaveValidator_1",
                        "tdc-cadm-opplugin"));
            }
            Long billPkId = (Long) dataEntity.getBillPkId();
            //新增的单据不需要判断状态
            if (!HRObjectUtils.isEmpty(billPkId) && billPkId != 0 && nominateApplicationService.isExistBillById(billPkId)) {
                // The status is read from the stored bill, not from the data package being saved,
                // so a status change made since the page was loaded is caught.
                DynamicObject bill = nominateApplicationService.getOriginalNominateBillById("nominatestatus", billPkId);
                String nominateStatus = bill.getString("nominatestatus");
                if (HRStringUtils.equals(nominateStatus, NominateStatusEnum.SUCCESS_NOMINATE.getVal()) || HRStringUtils.equals(
                        nominateStatus, NominateStatusEnum.TERMINATE_NOMINATE.getVal())) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                            "单据状态已改变，请手动刷新页面", "NominateSaveValidator_0",
                            "tdc-cadm-opplugin"));
                }
            }

        }
    }
}
