/*
 * Application-layer entry point for release (issue) bills, built over ReleaseBillDomainService and
 * ActvGenerateExtService. Rejecting saves the bills after their workflow tasks are rejected.
 * Releasing runs the domain release first and then consents each bill's task, keyed by
 * "instanceid", with a single-space comment. The other methods pass their arguments straight
 * through.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.domain.release.service.ReleaseBillDomainService;

public class ReleaseBillApplicationService {
    private static final ReleaseBillDomainService releaseBillDomainService = ServiceFactory.getService(ReleaseBillDomainService.class);
    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);


    /**
     * 单据驳回至上个节点
     *
     * @param releaseBills
     * @param rejectComment
     */
    public void rejectToPreviousBill(DynamicObject[] releaseBills, String rejectComment) {
        // One task id per bill, in array order.
        List<Long> insIds = Arrays.stream(releaseBills).map(item -> item.getLong("instanceid")).collect(Collectors.toList());
        // Rejection happens before the save, so an exception here leaves the bills unsaved.
        ACTV_SERVICE.batchRejectTask(insIds, rejectComment);
        releaseBillDomainService.update(releaseBills);
    }

    /**
     * 操作：撤回
     *
     * @param releaseBills
     */
    public void withdrawReleaseBill(DynamicObject[] releaseBills) {
        // Withdrawal is only a save; no task is rejected or consented.
        releaseBillDomainService.update(releaseBills);
    }

    /**
     * 根据ID，批量获取原始对象
     *
     * @param selectProperties
     * @param pkIds
     * @return
     */
    public DynamicObject[] getOriginalReleaseBillById(String selectProperties, List<Long> pkIds) {
        // Returns the original bill objects, unlike queryReleaseBills, which goes through
        // queryReleaseBillById with Object keys.
        return releaseBillDomainService.queryOriginalReleaseBillById(selectProperties, pkIds);
    }

    /**
     * 根据ID，批量获取发文单据
     *
     * @param selectProperties
     * @param pkIds
     * @return
     */
    public DynamicObject[] queryReleaseBills(String selectProperties, List<Object> pkIds) {
        return releaseBillDomainService.queryReleaseBillById(selectProperties, pkIds);
    }


    /**
     * 批量发文，并同意对应流程任务
     *
     * @param releaseBills
     * @param returnData
     */
    public void doReleaseForBatchBill(DynamicObject[] releaseBills, Map<String, Object> returnData) {
        // Release runs first, so the tasks are consented only when it returns without an
        // exception; returnData is filled or read by the domain service.
        releaseBillDomainService.doReleaseForBatchBill(releaseBills, returnData);
        List<Long> insIds = Arrays.stream(releaseBills).map(item -> item.getLong("instanceid")).collect(Collectors.toList());
        // The consent comment is a single space.
        ACTV_SERVICE.batchConsentTask(insIds, " ");
    }

    /**
     * 单个发文，并同意对应流程任务
     *
     * @param releaseBill
     */
    public void doReleaseForSingleBill(DynamicObject releaseBill) {
        releaseBillDomainService.doReleaseForSingleBill(releaseBill);
        // The single-bill path consents only this bill's task, wrapped in a one-element list.
        ACTV_SERVICE.batchConsentTask(Collections.singletonList(releaseBill.getLong("instanceid")), " ");
    }

    /**
     * 根据公示批次获取单据
     *
     * @param selectProperties
     * @param pubBatchNum
     */
    public DynamicObject[] getByPubBatchNum(String selectProperties, String pubBatchNum) {
        return releaseBillDomainService.queryByPubBatchNum(selectProperties, pubBatchNum);
    }


    /**
     * 生成发文附件集合
     * @param issueBills
     */
    public void initIssueFile(DynamicObject[] issueBills) {
        // Builds the issue attachment set for each bill through the domain service.
        releaseBillDomainService.initIssueFile(issueBills);
    }
}
