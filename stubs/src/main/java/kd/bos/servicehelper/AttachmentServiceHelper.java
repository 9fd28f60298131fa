// Stand-in for the platform class kd.bos.servicehelper.AttachmentServiceHelper: an attachment panel
// of a bill is its attachment field of the same key, whose rows reference stored bd_attachment rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.standin.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        DynamicObject bill = Store.load(formId, pkId);
        if (bill == null || !(bill.getDataEntityType().getProperty(attachKey) instanceof AttachmentProp)) {
            return list;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(attachKey)) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            if (attachment == null) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", attachment.getPkValue());
            map.put("uid", attachment.getString("uid"));
            map.put("name", attachment.getString("name"));
            map.put("url", attachment.getString("url"));
            map.put("size", attachment.getLong("size"));
            map.put("type", attachment.getString("type"));
            map.put("createdate", attachment.getDate("createtime"));
            list.add(map);
        }
        return list;
    }

    /**
     * Stores uploaded attachments (maps of name, url, size, uid, type, listed under a panel key) as
     * bd_attachment rows and adds them to the bill's attachment field of that key.
     */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentInfo) {
        DynamicObject bill = Store.load(formId, pkId);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bd_attachment");
        for (Map.Entry<String, Object> panel : attachmentInfo.entrySet()) {
            if (panel.getValue() == null) {
                continue;
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(panel.getKey());
            for (Map<String, Object> uploaded : (List<Map<String, Object>>) panel.getValue()) {
                DynamicObject attachment = helper.generateEmptyDynamicObject();
                attachment.set("uid", uploaded.get("uid") == null ? null : String.valueOf(uploaded.get("uid")));
                attachment.set("name", uploaded.get("name"));
                attachment.set("url", uploaded.get("url"));
                Object size = uploaded.get("size");
                attachment.set("size", size == null ? 0L : Long.valueOf(size.toString()));
                attachment.set("type", uploaded.get("type"));
                attachment.set("createtime", new Date());
                Store.save(attachment);
                rows.addNew().set("fbasedataid", attachment.getPkValue());
            }
        }
        Store.save(bill);
    }
}
