/*
 * Handles exam cooperation bills for the application layer. It reads a cooperation bill or an exam
 * result plan through the examine domain services. It also urges a cooperation bill: the bill is
 * updated through the domain service, and then a reminder message goes to the handlers taken from
 * it.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.url.UrlService;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.domain.examine.service.ExamineBillDomainService;
import kd.tdc.cadm.bussiness.domain.examine.service.ExamineCoopDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**
 * <p>
 *   考察配合应用处理
 * </p>
 *
 */
public class ExamCoopBillApplicationService {


    private final static ExamineCoopDomainService examineCoopDomainService = ServiceFactory.getService(ExamineCoopDomainService.class);

    private final static ExamineBillDomainService examineBillDomainService = ServiceFactory.getService(ExamineBillDomainService.class);

    private final static ActivityBillCommonDomainService billCommonDomainService = ServiceFactory.getService(ActivityBillCommonDomainService.class);

    public DynamicObject queryExamCoopBillById(String selectedProperties, Long id) {
        return examineCoopDomainService.queryExamCoopById(selectedProperties, id);
    }

    public DynamicObject queryExamResultPlanByExamResultPlanId(Long examResultPlanId) {
        // Loads only the plan's name and number and each entry row's result and resultdesc.
        String selectProperties = "name,number,entryentity.result,entryentity.resultdesc";
        return examineBillDomainService.queryExamResultPlanByExamResultPlanId(selectProperties, examResultPlanId);
    }

    /**
     * 催办考察配合单
     * @param examCoopId      考察配合单ID
     */
    public void urge(Long examCoopId) {
        // The domain urge call returns the bill, whose nominatebill id is passed along with the
        // message. Handlers are taken from the bill through the common activity service, with null
        // as the second argument.
        DynamicObject examCoop = examineCoopDomainService.urge(examCoopId);
        Long nominateId = examCoop.getLong("nominatebill.id");
        List<Long> handlerIds = billCommonDomainService.getActivityHandlerIds(examCoop, null);
        // The link opens cadm_examinecooperate on this bill through formPkId. The message uses
        // template cadm_urgeexam, with the bill id as its final argument.
        String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_examinecooperate").setParameter("formPkId",
                String.valueOf(examCoopId)).builder();
        // 发送催办消息
        BosMessageService.sendTemplateMessage(contentUrl, handlerIds, nominateId,
                "cadm_examinecooperate", "cadm_urgeexam", examCoopId);
    }

}
