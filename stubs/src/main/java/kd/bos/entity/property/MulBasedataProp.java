// Stand-in for the platform class kd.bos.entity.property.MulBasedataProp: a multi-select reference; each row holds fbasedataid (and fbasedataid_id).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private final String baseEntityId;

    public MulBasedataProp(String name, String kind, DynamicObjectType itemType, String baseEntityId) {
        super(name, kind, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
