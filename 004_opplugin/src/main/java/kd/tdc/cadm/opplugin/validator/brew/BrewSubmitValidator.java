/*
 * Validates brew bills on submit through a chain of fatal checks, where a failing check skips the
 * later ones for that bill. The bill must not already be in BREWOVER, and no FORBREW or BREWING
 * bill may exist for its brew position. The candidate entry must also have rows, and every
 * candidate row must be complete. The duplicate lookup is the same service call that the save
 * validator makes.
 */
package kd.tdc.cadm.opplugin.validator.brew;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;

public class BrewSubmitValidator extends HRDataBaseValidator {

    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String brewStatus = bill.getString("brewstatus");
            if(BrewStatusEnum.BREWOVER.getNumber().equals(brewStatus)){
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("已操作提交酝酿的数据无需重复提交",
                        "BrewSubmitValidator_0", "tdc-cadm-opplugin", new Object[0]));
                // Skipping the rest keeps a bill that is already finished from also collecting
                // duplicate and completeness errors.
                continue;
            }
            // As on save, only the waiting and in-progress statuses mark another bill as still
            // open for the position.
            List<String> enumList = Lists.newArrayList(BrewStatusEnum.FORBREW.getNumber(), BrewStatusEnum.BREWING.getNumber());
            // 已操作通过、不通过的单据提交时，提交（流程返回）需判断酝酿岗位是否存在同一流程尚未完成的单据，若存在，
            // 终止操作并提示“当前岗位酝酿数据已存在，酝酿状态={0}，单据编号{1}”，若不存在，则无需校验
            // 1.同一流程
            // 2.酝酿岗位

            // 提交前判断酝酿岗位是否处于“待酝酿”或“酝酿中”且岗位为该工作岗位，终止操作并提示“当前岗位酝酿数据已存在，酝酿状态={0}，单据编号{1}”
            Long billPkId = (Long) dataEntity.getBillPkId();

            // The position id is read through the path brewposition.id, and this bill's key goes
            // along with it to the service.
            DynamicObject existBillInfo = brewBillApplicationService.getBrewBillByList("billno,brewstatus", enumList, bill.getLong("brewposition.id"), billPkId);
            // A found bill is reported by its display status and bill number, and continue keeps
            // the candidate checks from running on a bill that is already rejected.
            if (!HRObjectUtils.isEmpty(existBillInfo)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                        "当前岗位酝酿数据已存在，酝酿状态={0}，单据编号{1}。",
                        "BrewSubmitValidator_1", "tdc-cadm-opplugin", new Object[]{BrewStatusEnum.getName(existBillInfo.getString("brewstatus")), existBillInfo.getString("billno")}));
                continue;
            }

            // 提交前判断是否录入岗位酝酿数据，无数据提交提示“请先添加岗位酝酿候选人”，有数据继续校验
            if (bill.getDynamicObjectCollection("entryentity").size() == 0) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                        "请先添加岗位酝酿候选人",
                        "BrewSubmitValidator_2", "tdc-cadm-opplugin", new Object[0]));
                continue;
            }

            // 提交前判断岗位酝酿候选人信息完整性，若存在候选人信息不完整，终止操作并提示
            // “当前有{0}个候选人酝酿结果信息不完整，请先录入全部候选人的酝酿结果信息”
            //岗位酝酿候选人子单据编辑时必录：酝酿意见，酝酿结论，当酝酿结论=通过（"1"）时还需要录入被提名人
            DynamicObjectCollection entryEntity =  bill.getDynamicObjectCollection("entryentity");

            // Incomplete rows are counted, not stopped at the first one, so that the message can
            // tell how many need work.
            int emptyCandidateCount = 0;
            for (DynamicObject entry : entryEntity) {
                String brewConclusion = entry.getString("brewconclusion");
                // A row is incomplete when either brewcomment or brewconclusion is empty.
                if (HRObjectUtils.isEmpty(entry.get("brewcomment")) || HRObjectUtils.isEmpty(brewConclusion)) {
                    emptyCandidateCount++;
                } else if (HRStringUtils.equals(brewConclusion, "1") && HRObjectUtils.isEmpty(entry.get("nomhandler"))) {
                    emptyCandidateCount++;
                }
            }

            // The count fills {0} in the message, so a zero count adds no error.
            if (emptyCandidateCount != 0) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                        "当前有{0}个候选人酝酿结果信息不完整，请先录入全部候选人的酝酿结果信息",
                        "BrewSubmitValidator_3", "tdc-cadm-opplugin", new Object[]{emptyCandidateCount}));
            }

        }
    }

}
