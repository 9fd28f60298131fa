/*
 * Checks brew bills before save. Each bill must name a brew position, and no other bill for that
 * position may still be in FORBREW or BREWING status. The lookup for such a bill goes through
 * BrewBillApplicationService and passes the current bill's key. A hit is a fatal error that names
 * the found bill's status and bill number.
 */
package kd.tdc.cadm.opplugin.validator.brew;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;

public class BrewSaveValidator extends HRDataBaseValidator {

    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();

            DynamicObject brewPosition = bill.getDynamicObject("brewposition");
            // A missing position is reported with the non-fatal addErrorMessage, and the duplicate
            // lookup is skipped because it needs the position id.
            if (HRObjectUtils.isEmpty(brewPosition)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "请按要求填写“酝酿岗位”。",
                        "BrewSaveValidator_0", "tdc-cadm-opplugin", new Object[0]));
            } else {
                // Only these two statuses count as open, so a BREWOVER bill for the same position
                // does not block saving.
                List<String> enumList = Lists.newArrayList(BrewStatusEnum.FORBREW.getNumber(), BrewStatusEnum.BREWING.getNumber());
                // 保存前判断酝酿岗位是否处于“待酝酿”或“酝酿中”且岗位为该工作岗位，终止操作并提示“当前岗位酝酿数据已存在，酝酿状态={0}，单据编号{1}”
                Long billPkId = (Long) dataEntity.getBillPkId();

                // Only billno and brewstatus are selected, which is all the message below uses;
                // the status list, the position id and this bill's key form the query.
                DynamicObject existBillInfo = brewBillApplicationService.getBrewBillByList("billno,brewstatus", enumList, bill.getLong("brewposition.id"), billPkId);
                if (!HRObjectUtils.isEmpty(existBillInfo)) {
                    // BrewStatusEnum.getName turns the stored status number into a display name
                    // for {0}, and billno fills {1}.
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                            "当前岗位酝酿数据已存在，酝酿状态={0}，单据编号{1}。",
                            "BrewSaveValidator_1", "tdc-cadm-opplugin", new Object[]{BrewStatusEnum.getName(existBillInfo.getString("brewstatus")), existBillInfo.getString("billno")}));
                }
            }

        }
    }

}
