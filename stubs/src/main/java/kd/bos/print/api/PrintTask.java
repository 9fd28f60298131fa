// Stand-in for the platform class kd.bos.print.api.PrintTask (page id and print type are not kept: the print service does
// not need them).
package kd.bos.print.api;

import java.util.List;

import kd.bos.print.api.metedata.PrintMetadata;

public class PrintTask {
    private String formId;
    private String tplId;
    private PrintMetadata metadata;
    private List<Object> pkIds;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public void setPageId(String pageId) {
    }

    public void setPrintType(String printType) {
    }

    public PrintMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(PrintMetadata metadata) {
        this.metadata = metadata;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }
}
