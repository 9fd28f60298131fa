// Stand-in for the platform class kd.bos.print.api.PrintWork (the print language is not kept: the stand-in speaks zh_CN).
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.List;

public class PrintWork {
    private final List<PrintTask> taskList = new ArrayList<>();
    private String pageId;
    private String expType;

    public void add(PrintTask task) {
        taskList.add(task);
    }

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setPrintLang(String printLang) {
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }
}
