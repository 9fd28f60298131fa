// Stand-in for the platform class kd.bos.print.api.metedata.PrintMetadata: a print template
// reduced to the form whose bills it prints, its print plug-ins and the fields it prints.
package kd.bos.print.api.metedata;

import java.util.List;

public class PrintMetadata {
    private final String id;
    private final String number;
    private final String formId;
    private final List<String> plugins;
    private final List<String> fields;

    public PrintMetadata(String id, String number, String formId, List<String> plugins, List<String> fields) {
        this.id = id;
        this.number = number;
        this.formId = formId;
        this.plugins = plugins;
        this.fields = fields;
    }

    public String getId() {
        return id;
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
}
