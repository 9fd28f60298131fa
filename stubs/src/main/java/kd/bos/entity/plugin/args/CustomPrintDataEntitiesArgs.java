// Stand-in for the platform class kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CustomPrintDataEntitiesArgs {
    private final List<Object> pkIds;
    private List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(List<Object> pkIds, List<DynamicObject> dataEntities) {
        this.pkIds = pkIds;
        this.dataEntities = dataEntities;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
