// Stand-in for the platform class kd.bos.print.business.metedata.PrintMetadataUtil: print
// templates are stored rows of entity sa_printtemplate (number, formid, plugins, printfields,
// entry datasources: dsname, dsfields).
package kd.bos.print.business.metedata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.standin.Store;

public class PrintMetadataUtil {

    public static PrintMetadata getPrintMetadata(String templateId) {
        DynamicObject tpl = templateId == null || templateId.isEmpty() ? null : Store.load("sa_printtemplate", Long.valueOf(templateId));
        if (tpl == null) {
            return null;
        }
        DynamicObject form = tpl.getDynamicObject("formid");
        Map<String, List<String>> otherSources = new LinkedHashMap<>();
        for (DynamicObject source : tpl.getDynamicObjectCollection("datasources")) {
            otherSources.put(source.getString("dsname"), split(source.getString("dsfields")));
        }
        return new PrintMetadata(tpl.getString("number"), form == null ? null : form.getString("number"),
                split(tpl.getString("plugins")), split(tpl.getString("printfields")), otherSources);
    }

    private static List<String> split(String text) {
        return new ArrayList<>(Store.fields(text == null ? "" : text));
    }
}
