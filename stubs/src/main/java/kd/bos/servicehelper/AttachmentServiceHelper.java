// Stand-in for the platform class kd.bos.servicehelper.AttachmentServiceHelper: the attachments of a
// bill's attachment panel are stored sa_attachment rows bound to the form, the bill pk and the panel key.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : Store.all("sa_attachment")) {
            if (formId.equals(row.getString("formid")) && String.valueOf(pkId).equals(row.getString("pkid"))
                    && attachKey.equals(row.getString("attachkey"))) {
                Map<String, Object> attachment = new LinkedHashMap<>();
                attachment.put("id", row.getPkValue());
                attachment.put("uid", row.getString("uid"));
                attachment.put("name", row.getString("name"));
                attachment.put("url", row.getString("url"));
                attachment.put("size", row.getLong("size"));
                attachment.put("type", row.getString("type"));
                attachment.put("createdate", row.getDate("createtime"));
                list.add(attachment);
            }
        }
        return list;
    }

    /**
     * Binds uploaded attachments to the bill: attachmentInfo maps a panel key to a list of
     * attachment maps (name, url, size, uid, type).
     */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentInfo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sa_attachment");
        for (Map.Entry<String, Object> panel : attachmentInfo.entrySet()) {
            if (panel.getValue() == null) {
                continue;
            }
            for (Map<String, Object> uploaded : (List<Map<String, Object>>) panel.getValue()) {
                DynamicObject row = helper.generateEmptyDynamicObject();
                row.set("formid", formId);
                row.set("pkid", String.valueOf(pkId));
                row.set("attachkey", panel.getKey());
                row.set("uid", uploaded.get("uid") == null ? null : String.valueOf(uploaded.get("uid")));
                row.set("name", uploaded.get("name"));
                row.set("url", uploaded.get("url"));
                Object size = uploaded.get("size");
                row.set("size", size == null ? 0L : Long.valueOf(size.toString()));
                row.set("type", uploaded.get("type"));
                row.set("createtime", new Date());
                Store.save(row);
            }
        }
    }
}
