// Stand-in for the platform class kd.bos.servicehelper.workflow.MessageCenterServiceHelper: each sent message is a stored wf_msg
// row (state sent or retracted); deleting removes the row.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * sendMessage returns the stored row's id, which retractMessage and deleteMessage take. Recipient
 * ids are kept as comma-joined text, empty when the list is null. Retracting an id with no row
 * does nothing.
 */
public class MessageCenterServiceHelper {

    private static final String MSG = "wf_msg";

    public static long sendMessage(MessageInfo info) {
        DynamicObject msg = new HRBaseServiceHelper(MSG).generateEmptyDynamicObject();
        msg.set("title", info.getTitle());
        msg.set("content", info.getContent());
        msg.set("contenturl", info.getContentUrl());
        msg.set("entitynumber", info.getEntityNumber());
        msg.set("bizdataid", info.getBizDataId());
        msg.set("templatenumber", info.getTemplateNumber());
        msg.set("type", info.getType());
        msg.set("tag", info.getTag());
        msg.set("senderid", info.getSenderId());
        msg.set("sendtime", info.getSendTime());
        msg.set("userids", info.getUserIds() == null ? ""
                : info.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        msg.set("state", "sent");
        Store.save(msg);
        return msg.getLong("id");
    }

    public static void retractMessage(Long msgId) {
        DynamicObject msg = Store.load(MSG, msgId);
        if (msg != null) {
            msg.set("state", "retracted");
            Store.save(msg);
        }
    }

    public static void deleteMessage(List<Object> msgIds) {
        for (Object msgId : msgIds) {
            Store.delete(MSG, msgId);
        }
    }
}
