/*
 * Scheduled job that ends the publicity period for bills that are IN_PUBLIC. It loads those bills
 * with their handlers, end date and nominate bill. For each bill whose end date passes
 * HRDateTimeUtils.dayBefore(end date, now), it builds a link to the cadm_publicity form and sends
 * the "cadm_gswc" template message to the handlers. It then moves the bill to BE_SUBMIT and stamps
 * the modifier and modify time. Only the bills collected this way are saved, and messages go out
 * inside the loop before that single save.
 */
package kd.tdc.cadm.formplugin.web.task.publicity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**
 * @Description: 定时任务，将公示单据转为公示完毕
 */
public class ToPublicityCompletedTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(ToPublicityCompletedTask.class);
    private static final PublicityBillApplicationService publicityBillApplicationService = ServiceFactory.getService(PublicityBillApplicationService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DynamicObject[] pubBills = publicityBillApplicationService.queryByPubStatus("id,pubstatus,handler," +
                "pubenddate,nominatebill,modifier,modifytime", PublicityStatusEnum.IN_PUBLIC.getPubStatus());
        // An empty query result ends the run early, with a log line and no update call.
        if (HRObjectUtils.isEmpty(pubBills)) {
            LOG.info("There-is-no-data-to-update");
            return;
        }
        Date currentDate = new Date();
        long currUserId = requestContext.getCurrUserId();
        DynamicObjectCollection pubList = new DynamicObjectCollection();
        Arrays.stream(pubBills).forEach(pubBill -> {
            // A bill without an end date is skipped: it gets no message, no status change, and is
            // not saved.
            if (Objects.isNull(pubBill.getDate("pubenddate"))) {
                return;
            }
            if (HRDateTimeUtils.dayBefore(pubBill.getDate("pubenddate"), currentDate)) {
                long pubId = pubBill.getLong("id");
                long nominateId = pubBill.getLong("nominatebill.id");
                // handler is a multi-select base-data collection; each row holds its user id in
                // the fbasedataid_id property, and these ids become the message recipients.
                List<Long> userIds = pubBill.getDynamicObjectCollection("handler").stream()
                        .map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toList());
                LOG.info("ToPublicityCompletedTask-sendMessage-userIds:{}",userIds);
                // The link opens the cadm_publicity form for this bill, with the bill id passed as
                // the formPkId parameter.
                String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_publicity")
                        .setParameter("formPkId", String.valueOf(pubId)).builder();
                // Besides the URL and recipients, the call also receives the nominate bill id, the
                // form key, the template key and this bill's id.
                BosMessageService.sendTemplateMessage(contentUrl, userIds, nominateId, "cadm_publicity",
                        "cadm_gswc", pubId);
                pubBill.set("pubstatus", PublicityStatusEnum.BE_SUBMIT.getPubStatus());
                pubBill.set("modifier", currUserId);
                pubBill.set("modifytime", currentDate);
                // Collects only the changed bills, so the final update touches just the bills
                // whose publicity ended.
                pubList.add(pubBill);
            }
        });
        // When no bill qualified this is called with an empty array.
        publicityBillApplicationService.update(pubList.toArray(new DynamicObject[0]));
    }
}
