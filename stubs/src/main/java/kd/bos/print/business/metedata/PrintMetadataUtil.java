// Stand-in for the platform class kd.bos.print.business.metedata.PrintMetadataUtil: print
// templates are stored rows of entity bos_printtemplate (number, formid, plugins, printfields).
package kd.bos.print.business.metedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.standin.Store;

public class PrintMetadataUtil {

    public static final String TEMPLATE_ENTITY = "bos_printtemplate";

    public static PrintMetadata getPrintMetadata(String templateId) {
        DynamicObject tpl = templateId == null || templateId.isEmpty() ? null : Store.load(TEMPLATE_ENTITY, Long.valueOf(templateId));
        if (tpl == null) {
            return null;
        }
        DynamicObject form = tpl.getDynamicObject("formid");
        return new PrintMetadata(templateId, tpl.getString("number"), form == null ? null : form.getString("number"),
                split(tpl.getString("plugins")), split(tpl.getString("printfields")));
    }

    private static List<String> split(String text) {
        List<String> list = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }
}
