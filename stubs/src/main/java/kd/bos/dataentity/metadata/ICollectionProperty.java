// Stand-in for the platform interface kd.bos.dataentity.metadata.ICollectionProperty: a property holding rows.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface ICollectionProperty extends IDataEntityProperty {

    DynamicObjectType getDynamicCollectionItemPropertyType();
}
