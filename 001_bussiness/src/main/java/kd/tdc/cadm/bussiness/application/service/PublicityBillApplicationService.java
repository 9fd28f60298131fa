/*
 * Application-layer entry point for publicity bills. Most methods pass their arguments straight to
 * PublicityBillDomainService. rejectToPreviousBill also uses ActvGenerateExtService: it rejects
 * each bill's workflow task, keyed by the bill's "instanceid", before saving the bills.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.domain.publicity.service.PublicityBillDomainService;

public class PublicityBillApplicationService {
    /**
     * Both services are resolved once, when the class loads, and are shared by every instance.
     */
    private static final PublicityBillDomainService publicityBillDomainService = ServiceFactory.getService(PublicityBillDomainService.class);
    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    /**
     * 委托流程引擎驳回任务
     * 保存业务数据
     *
     * @param publicityBills
     * @param rejectComment
     */
    public void rejectToPreviousBill(DynamicObject[] publicityBills, String rejectComment) {
        // One task id per bill, in array order; a bill with no instance gives 0.
        List<Long> insIds = Arrays.stream(publicityBills).map(item -> item.getLong("instanceid")).collect(Collectors.toList());
        // The tasks are rejected before the save, so an exception here leaves the bills unsaved.
        ACTV_SERVICE.batchRejectTask(insIds, rejectComment);
        // Saves the bills as the caller modified them; this method sets no status itself.
        publicityBillDomainService.update(publicityBills);
    }

    /**
     * 操作：撤回
     *
     * @param publicityBills
     */
    public void withdrawPublicityBill(DynamicObject[] publicityBills) {
        // Withdrawal here is only a save of the caller's changes; no workflow task is touched.
        publicityBillDomainService.update(publicityBills);
    }

    /**
     * 查询原始对象
     *
     * @param selectProperties
     * @param pkId
     * @return
     */
    public DynamicObject queryOriginalOneById(String selectProperties, Object pkId) {
        return publicityBillDomainService.queryOriginalOneById(selectProperties, pkId);
    }

    /**
     * 根据单据状态，查询单据信息
     *
     * @param selectProperties
     * @param pubStatus
     * @return
     */
    public DynamicObject[] queryByPubStatus(String selectProperties, String pubStatus) {
        return publicityBillDomainService.queryByPubStatus(selectProperties, pubStatus);

    }


    /**
     * 根据动态实体ID，批量获取公示单据
     *
     * @param pkIds
     * @param selectProperties
     */
    public DynamicObject[] queryPublicityBillById(String selectProperties, List<Object> pkIds) {
        // Unlike the other lookups, the keys are taken as a List of Object.
        return publicityBillDomainService.queryPublicityBillById(selectProperties, pkIds);
    }

    /**
     * 根据公示批次获取单据
     *
     * @param selectProperties
     * @param pubBatchNum
     */
    public DynamicObject[] getByPubBatchNum(String selectProperties, String pubBatchNum) {
        // Delegates to the domain method named queryByPubBatchNum.
        return publicityBillDomainService.queryByPubBatchNum(selectProperties, pubBatchNum);
    }

    /**
     * 根据公示状态更新公示单据
     *
     * @param publicityBill
     * @param publicityStatus
     */
    public void updatePublicityBillByStatus(DynamicObject publicityBill, String publicityStatus) {
        publicityBillDomainService.updatePublicityBillByStatus(publicityBill, publicityStatus);
    }

    /**
     * 保存公示单据
     *
     * @param publicityBills
     */
    public void update(DynamicObject[] publicityBills) {
        publicityBillDomainService.update(publicityBills);
    }


    /**
     * 根据勾选的单据，更新公示状态
     *
     * @param infoMap 更新参数
     * @param pkIds   需要更新的单据
     * @return Set(公示批次)
     */
    public Set<String> doPublicAfterConfirmOp(Map<String, Object> infoMap, List<Long> pkIds) {
        // Updates the status of the selected bills from infoMap and returns the set of publicity
        // batch numbers they belong to, as the domain service reports them.
        return publicityBillDomainService.doPublicAfterConfirmOp(infoMap, pkIds);
    }

    /**
     * 根据任免申请单，获取公示信息
     *
     * @param selectProperties
     * @param appointId        / 任免申请单id
     * @return DynamicObject /  公示通知单
     */
    public DynamicObject queryPublicityBillByAppointId(String selectProperties, Long appointId) {
        return publicityBillDomainService.queryPublicityBillByAppointId(selectProperties, appointId);
    }
}
