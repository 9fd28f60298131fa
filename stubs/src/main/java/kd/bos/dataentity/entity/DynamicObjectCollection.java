// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry or of a multi-select field.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    static DynamicObjectCollection create(DynamicCollectionProperty property, Object parent) {
        DynamicObjectType itemType = property.getDynamicCollectionItemPropertyType();
        return property instanceof MulBasedataProp
            ? new MulBasedataDynamicObjectCollection(itemType, parent) : new DynamicObjectCollection(itemType, parent);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    /** Appends a new row of the item type (seq = its position from 1, where the type has seq). */
    public DynamicObject addNew() {
        if (itemType == null) {
            throw new IllegalStateException("This DynamicObjectCollection has no item type");
        }
        DynamicObject row = new DynamicObject(itemType);
        if (itemType.getProperties().get("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }
}
