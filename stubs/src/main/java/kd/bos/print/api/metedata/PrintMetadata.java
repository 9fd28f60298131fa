// Stand-in for the platform class kd.bos.print.api.metedata.PrintMetadata: a print template
// reduced to the form whose bills it prints, its print plug-ins, the fields it prints and its
// other data sources (entity id -> fields) with the rows those bills refer to.
package kd.bos.print.api.metedata;

import java.util.List;
import java.util.Map;

public class PrintMetadata {
    private final String number;
    private final String formId;
    private final List<String> plugins;
    private final List<String> fields;
    private final Map<String, List<String>> otherSources;

    public PrintMetadata(String number, String formId, List<String> plugins, List<String> fields,
                         Map<String, List<String>> otherSources) {
        this.number = number;
        this.formId = formId;
        this.plugins = plugins;
        this.fields = fields;
        this.otherSources = otherSources;
    }

    public String getNumber() {
        return number;
    }

    public String getFormId() {
        return formId;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, List<String>> getOtherSources() {
        return otherSources;
    }
}
