/*
 * Forwards issue bill queries to the issue bill domain service unchanged. Rejection first sends
 * the bills' workflow instance ids to the activity service to roll back their tasks, and only then
 * asks the domain service to mark the bills as rejected.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.domain.issue.service.IssueBillDomainService;

/**
 * @ClassName: IssueBillApplicationService
 * @Description: 调用信息发布单服务应用领域层，不做任何逻辑处理，只进行入参、出参拼装
 */
public class IssueBillApplicationService {

    private static final IssueBillDomainService issueBillDomainService = ServiceFactory.getService(IssueBillDomainService.class);

    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);


    /**
     * @Description: 将信息发布单回退到上一节点
     */
    public void rejectToPreviousBill(DynamicObject[] issueBills, String opinion) {
        // The workflow instance ids come from each bill's "instanceid". The tasks are rejected in
        // one batch with the opinion before the bills themselves are updated.
        List<Long> insIds = Arrays.stream(issueBills).map(item -> item.getLong("instanceid")).collect(Collectors.toList());
        ACTV_SERVICE.batchRejectTask(insIds, opinion);
        issueBillDomainService.rejectBill(issueBills);
    }

    public DynamicObject[] queryIssueBillById(String selectProperties, List<Object> pkIds) {
        return issueBillDomainService.queryIssueBillById(selectProperties, pkIds);
    }

    public DynamicObject queryOne(String selectProperties, Object pkId) {
        return issueBillDomainService.queryOne(selectProperties, pkId);
    }

    public DynamicObject[] queryOriginalIssueBillById(String selectProperties, List<Long> pkIds) {
        return issueBillDomainService.queryOriginalIssueBillById(selectProperties, pkIds);
    }

    /**
     * @Description: 查询公示提名单id对应的信息发布单
     */
    public DynamicObject queryOneByNominateId(String selectProperties, long nominateId) {
        return issueBillDomainService.queryOneByNominateId(selectProperties, nominateId);
    }


}
