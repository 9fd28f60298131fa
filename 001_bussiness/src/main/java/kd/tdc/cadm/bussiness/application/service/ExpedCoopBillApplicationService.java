/*
 * Handles cooperation bills (cadm_expedcooperate) for an exam bill. Queries by exam bill always
 * exclude abandoned bills, so completion ratios and terminations count only the current set.
 * Creation and urging are delegated to the domain service, and each action that changes handlers'
 * work sends them a template message linking to the bill form. terminateCoopBill abandons a whole
 * set so that a new set can be generated.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.exped.service.ExpedBillDomainService;
import kd.tdc.cadm.bussiness.domain.exped.service.ExpedCoopDomainService;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

public class ExpedCoopBillApplicationService {

    private static final ExpedCoopDomainService expedCoopService = ServiceFactory.getService(ExpedCoopDomainService.class);
    private static final ExpedBillDomainService expedService = ServiceFactory.getService(ExpedBillDomainService.class);
    private static final HRBaseServiceHelper EXPLORE_COOP = new HRBaseServiceHelper("cadm_expedcooperate");

    public DynamicObject queryExpedCoopBillById(String selectedProperties, Long id) {
        return expedCoopService.queryExpedCoopById(selectedProperties, id);
    }

    /**
     * Both filters apply together: the bills of this exam bill whose status is anything but
     * ABANDONED.
     */
    public DynamicObject[] queryNotAbandonedDataByExpedId(String selectedProperties, Object expedId) {
        QFilter expedFilter = new QFilter("expedbill", "=", expedId);
        QFilter statusFilter = new QFilter("coopstatus", "!=", ExpedCoopStatusEnum.ABANDONED.getNumber());
        return EXPLORE_COOP.query(selectedProperties, new QFilter[]{expedFilter, statusFilter});
    }

    public void update(DynamicObject[] dynamicObjects) {
        EXPLORE_COOP.updateDatas(dynamicObjects);
    }

    public DynamicObject queryExamResultPlanByExamResultPlanId(Long examResultPlanId) {
        String selectProperties = "name,number,entryentity.result,entryentity.resultdesc";
        return expedService.queryExamResultPlanByExamResultPlanId(selectProperties, examResultPlanId);
    }

    /**
     * The domain service performs the urge and returns the bill; its handlers then receive the
     * urge template message with a link to the bill.
     */
    public void urge(Long expedCoopId) {
        DynamicObject expedCoopDy = expedCoopService.urge(expedCoopId);
        //发送考察协作单消息
        List<Long> handlerIds = expedCoopDy.getDynamicObjectCollection("coophandler").stream().map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toList());
        String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_expedcooperate").setParameter("formPkId", String.valueOf(expedCoopId)).builder();
        BosMessageService.sendTemplateMessage(contentUrl, handlerIds, expedCoopId, "cadm_expedcooperate", "cadm_urgeexplore", expedCoopId);
    }

    public List<DynamicObject> initData(DynamicObject expedBill, DynamicObject examPlan, Map<String, List<Long>> sceneHandlerMap) {
        return expedCoopService.initData(expedBill, examPlan, sceneHandlerMap);
    }

    /**
     * Every non-abandoned bill becomes ABANDONED, whatever its status, including completed ones.
     * Modifier and time are stamped with the current user and now.
     */
    public void terminateCoopBill(long expedId) {
        DynamicObject[] expedCoopData = queryNotAbandonedDataByExpedId("id,coopstatus,coophandler,modifier,modifytime", expedId);
        // 终止协作单
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        // Each bill's discard message is sent inside the loop; all changes are saved afterwards in
        // one batch update. An empty result sends nothing and passes an empty array to update.
        Arrays.stream(expedCoopData).forEach(expedCoopDy -> {
            expedCoopDy.set("coopstatus", ExpedCoopStatusEnum.ABANDONED.getNumber());
            expedCoopDy.set("modifier", currUserId);
            expedCoopDy.set("modifytime", currDate);

            List<Long> userIds = expedCoopDy.getDynamicObjectCollection("coophandler").stream().map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toList());
            Long expedCoopId = expedCoopDy.getLong("id");
            String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_expedcooperate").setParameter("formPkId", String.valueOf(expedCoopId)).builder();
            //发送终止消息
            BosMessageService.sendTemplateMessage(contentUrl, userIds, expedCoopId, "cadm_expedcooperate", "cadm_discardexplore", expedCoopId);
        });
        this.update(expedCoopData);
    }
}
