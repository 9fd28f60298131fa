/*
 * Consumes activity-trigger queue messages. It parses the JSON payload into activity, instance and
 * business bill ids plus a bound form key, then looks up the workflow approvers of the business
 * bill. It then asks the nominate application service to trigger the activity for those approvers.
 * When a bill comes back, its id is written back to the task through the activity extension
 * service. The message is denied early when the bill has no approver, and otherwise acknowledged
 * at the end.
 */
package kd.tdc.cadm.bussiness.actv;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;

/**
 * 活动触发消息消费
 */
public class ActivityConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(ActivityConsumer.class);

    /**
     * Both services are resolved once at class load as shared singletons through ServiceFactory,
     * and every message reuses them.
     */
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);

    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    private static final String ACTIVITY_ID = "activityId";
    private static final String INSTANCE_ID = "instanceId";
    private static final String BIZ_BILL_ID = "bizBillId";
    private static final String BIND_BIZ_KEY = "bindBizKey";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        logger.info(MessageFormat.format("ActivityConsumer.onMessage---start---message:{0}", message));
        Map<String, Object> messageObj = HRJSONUtils.convertJSONObjectToMap(message);
        Long activityId = HRJSONUtils.getLongValOfCustomParam(messageObj.get(ACTIVITY_ID));
        Long instanceId = HRJSONUtils.getLongValOfCustomParam(messageObj.get(INSTANCE_ID));
        Long bizBillId = HRJSONUtils.getLongValOfCustomParam(messageObj.get(BIZ_BILL_ID));
        // String.valueOf turns an absent key into the text "null" rather than a null reference.
        String bindBizKey = String.valueOf(messageObj.get(BIND_BIZ_KEY));
        Long bindBizId = null;

        // 获取业务单据对应的审批人用户id
        List<Long> approverIds = WorkflowServiceHelper.getApproverByBusinessKey(String.valueOf(bizBillId));
        if (approverIds.isEmpty()) {
            logger.info("approverIds is empty, deny message {}", messageId);
            // 未找到审批人，不激活活动，拒绝消息
            messageAcker.deny(messageId);
            // Returning after deny keeps the trigger, the write-back and the ack from running for
            // this message.
            return;
        }

        logger.info("trigger activity, form {}, activityId {}, instanceId {}", bindBizKey, activityId, instanceId);
        // The approver list found above is handed on, so the activity is triggered for those
        // users.
        DynamicObject bill = nominateApplicationService.triggerActivity(bizBillId, activityId, bindBizKey, instanceId, approverIds);

        // 回写任务绑定的单据信息
        if (!HRObjectUtils.isEmpty(bill)) {
            long billId = bill.getLong("id");
            logger.info("updateTaskBindBillInfo, instanceId {}, billId {}", instanceId, billId);
            // The activity instance id is passed as the task id, and a single space is passed as
            // the bound bill number.
            ACTV_SERVICE.updateTaskBindBillInfo(instanceId, billId, " ");
        }

        logger.info(MessageFormat.format("QuitActivityGenerateServiceImpl.handleMessage---end---bindBizId:{0}", bindBizId));
        // The ack is reached only when triggering and write-back return normally; an exception
        // leaves this message neither acked nor denied by this method.
        messageAcker.ack(messageId);
    }
}
