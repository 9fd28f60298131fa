// Stand-in for the platform class kd.bos.print.core.plugin.event.CustomDataLoadEvent: the rows a
// plug-in adds to the data source being loaded.
package kd.bos.print.core.plugin.event;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CustomDataLoadEvent {
    private final List<DataRowSet> customDataRows;

    public CustomDataLoadEvent(List<DataRowSet> customDataRows) {
        this.customDataRows = customDataRows;
    }

    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }
}
