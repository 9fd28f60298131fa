package kd.tdc.cadm.bussiness.domain.nominate.service;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 活动单共同接口Service
 *
 */
public interface IActivityBillCommonService {

    /**
     * 初始化提名单变更时生成的活动单信息
     *
     * @param nominateBill     提名单变更时传入的提名单
     * @param matchActivityId  提名单变更匹配的活动实例id, 用于从活动实例上取值
     * @param handlers         处理人信息
     */
    DynamicObject initAfterSubmitNominateBill(DynamicObject nominateBill, long matchActivityId, List<Long> handlers);

    /**
     * 触发活动单
     * @param nominateBillId 提名单id
     */
    DynamicObject triggerBill(Long nominateBillId, Long activityId, Long instanceId, List<Long> approverIds);

    /**
     * 满足触发活动单生成条件时, 将活动单信息变更为未触达状态.
     * @param nominateBillId 提名单id
     */
    DynamicObject updatedToNotTrigger(Long nominateBillId);

    /**
     * 判定提名单下的活动单是否可以进行反提交
     * @param nominateBillId 提名单id
     */
    Tuple<Boolean, String> judgeEnableUnSubmit(Long nominateBillId);

    /**
     * 针对未终止且下一环节未提交的活动单进行代办修改, 更新为可办理
     *
     * @param nominateBillId 提名单id
     */
    Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(Long nominateBillId, Long activityId);

    /**
     * 终止活动
     */
    List<DynamicObject> fireTerminateActivity(List<Long> nominateBillIds);

    /**
     * 根据提名单id获取活动单的处理人
     */
    DynamicObject queryActHandlerByNominateId(Long nominateId);
}
