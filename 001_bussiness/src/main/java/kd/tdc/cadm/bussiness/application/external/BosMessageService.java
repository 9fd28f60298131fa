/*
 * Sends, retracts and deletes message-center notifications through MessageCenterServiceHelper.
 * Each send fills a MessageInfo of type "message" with the current user as sender and the current
 * time. sendMessage takes a caller-supplied title, content and tag. The two template variants use
 * a fixed literal title plus a template number, then record the returned message id through
 * MsgMaintainApplicationService. sendTemplateMessage ties the message to the nominate bill, or to
 * the expedcooperate form, and derives its tag from the form key.
 */
package kd.tdc.cadm.bussiness.application.external;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.MsgMaintainApplicationService;

/**
 * @Description 消息发送
 */
public class BosMessageService {

    /**
     * Resolved once at class load; both recording send methods depend on this shared instance.
     */
    private static final MsgMaintainApplicationService msgMaintainApplicationService = ServiceFactory.getService(MsgMaintainApplicationService.class);

    /**
     * 发送消息接口
     */
    public static long sendMessage(String title, String content, String contentUrl, List<Long> userIds, String tag,
                                   Long bizDataId, String entityNumber) {
        // Returns the id assigned by the message center, and nothing is recorded afterwards,
        // unlike the two template variants.
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setBizDataId(bizDataId);
        messageInfo.setEntityNumber(entityNumber);
        messageInfo.setType("message");
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        messageInfo.setContentUrl(contentUrl);
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderId(RequestContext.get().getCurrUserId());
        messageInfo.setSendTime(new Date());
        messageInfo.setTag(tag);

        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    public static long sendTemplateMessage(String contentUrl, List<Long> userIds, Long nominateId, String entityNumber,
                                           String tempNumber, Long bizDataId) {
        MessageInfo messageInfo = new MessageInfo();
        // The title is a fixed literal, and the template number set below is what differs per
        // message.
        messageInfo.setTitle("title");
        // 对应具体的提名单ID
        messageInfo.setBizDataId(nominateId);
        // 对应具体的单据标识
        messageInfo.setEntityNumber("cadm_nominatebill");
        // 转正考察协作单据使用其自身的单据标识
        if (HRStringUtils.equals(entityNumber, "cadm_expedcooperate")) {
            // For example, cadm_expedcooperate keeps its own entity number and tag, while
            // cadm_reviewbill sends as cadm_nominatebill but still gets the review bill's tag.
            messageInfo.setEntityNumber("cadm_expedcooperate");
        }
        // 对应具体的单据消息模版的编号
        messageInfo.setTemplateNumber(tempNumber);
        messageInfo.setType("message");
        // 单据对应的路径
        messageInfo.setContentUrl(contentUrl);
        messageInfo.setUserIds(userIds);
        long senderId = RequestContext.get().getCurrUserId();
        messageInfo.setSenderId(senderId);
        messageInfo.setSendTime(new Date());
        String tag = getTagByEntityNumber(entityNumber);
        // A form key without a label gets an empty tag instead of null.
        messageInfo.setTag(Objects.isNull(tag) ? "" : tag);

        // The bizDataId argument is not put on the message; it is only stored in the record
        // written below.
        long msgId = MessageCenterServiceHelper.sendMessage(messageInfo);
        // The record is written only after the send returns, and it keeps the caller's
        // entityNumber rather than the entity number set on the message.
        msgMaintainApplicationService.addNewAfterSendMessage(msgId, senderId, entityNumber, tempNumber, bizDataId);
        return msgId;
    }

    private static String getTagByEntityNumber(String entityNumber) {
        // The label map is rebuilt, with each label loaded through ResManager, on every call, and
        // only one entry is read.
        Map<String, String> billInfoNames = Maps.newHashMap();
        // 公示流程 产生的消息
        billInfoNames.put("cadm_publicity", ResManager.loadKDString("公示", "BosMessageService_0", "tdc-cadm-business"));

        // 集体评议流程 产生的消息
        billInfoNames.put("cadm_reviewbill", ResManager.loadKDString("评议记录", "BosMessageService_1", "tdc-cadm-business"));
        // 评议协作
        billInfoNames.put("cadm_reviewhelpbill", ResManager.loadKDString("评议协作", "BosMessageService_6", "tdc-cadm-business"));

        // 考察流程 产生的消息
        billInfoNames.put("cadm_examinebill", ResManager.loadKDString("考察记录", "BosMessageService_2", "tdc-cadm-business"));
        // 考察协作
        billInfoNames.put("cadm_examinecooperate", ResManager.loadKDString("考察协作", "BosMessageService_7", "tdc-cadm-business"));
        // 发布
        billInfoNames.put("cadm_appointrelease", ResManager.loadKDString("发布", "BosMessageService_3", "tdc-cadm-business"));
        // 资格审查
        billInfoNames.put("cadm_appointaudit", ResManager.loadKDString("资格审查", "BosMessageService_4", "tdc-cadm-business"));
        // 签发
        billInfoNames.put("cadm_appointissue", ResManager.loadKDString("签发", "BosMessageService_5", "tdc-cadm-business"));

        // 任免相关单据 产生的消息
        billInfoNames.put("cadm_dismissbill", ResManager.loadKDString("免职申请", "BosMessageService_8", "tdc-cadm-business"));
        billInfoNames.put("cadm_nominatebill", ResManager.loadKDString("任命提名", "BosMessageService_9", "tdc-cadm-business"));
        billInfoNames.put("cadm_nominatedata", ResManager.loadKDString("干部任免", "BosMessageService_10", "tdc-cadm-business"));

        // 转正考察协作 产生的消息
        billInfoNames.put("cadm_expedcooperate", ResManager.loadKDString("转正考察协作", "BosMessageService_11", "tdc-cadm-business"));
        // Keys not listed, such as cadm_brewbill, return null.
        return billInfoNames.get(entityNumber);
    }

    /**
     * 发送消息并记录
     */
    public static long sendAndRecordMessage(String contentUrl, List<Long> userIds, Long bizDataId, String entityNumber,
                                            String tempNumber) {
        // Unlike sendTemplateMessage, the entity number is used as given, bizDataId goes on the
        // message itself, and no tag is set.
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTitle("title");
        messageInfo.setBizDataId(bizDataId);
        messageInfo.setEntityNumber(entityNumber);
        messageInfo.setTemplateNumber(tempNumber);
        messageInfo.setType("message");
        messageInfo.setContentUrl(contentUrl);
        messageInfo.setUserIds(userIds);
        Long senderId = RequestContext.get().getCurrUserId();
        messageInfo.setSenderId(senderId);
        messageInfo.setSendTime(new Date());
        long msgId = MessageCenterServiceHelper.sendMessage(messageInfo);
        // The record holds the message id, sender, form key, template number and business data id,
        // the same as in the template variant.
        msgMaintainApplicationService.addNewAfterSendMessage(msgId, senderId, entityNumber, tempNumber, bizDataId);
        return msgId;
    }

    /**
     * 撤回消息
     */
    public static void retractMessage(Long messageId) {
        MessageCenterServiceHelper.retractMessage(messageId);
    }

    /**
     * 删除消息
     */
    public static void deleteMessage(Long messageId) {
        // The single id is wrapped in a list because the delete call takes a list of ids.
        List<Object> msgIds = new ArrayList<>();
        msgIds.add(messageId);
        MessageCenterServiceHelper.deleteMessage(msgIds);
    }

}
