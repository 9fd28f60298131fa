// Stand-in for the platform class kd.bos.entity.property.MulBasedataProp: a multi-select reference; each row holds fbasedataid (and fbasedataid_id).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, String kind, DynamicObjectType itemType) {
        super(name, kind, itemType);
    }
}
