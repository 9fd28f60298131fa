// Stand-in for the platform interface kd.bos.dataentity.metadata.IDataEntityProperty: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    int getOrdinal();

    /** The property's value on the given DynamicObject. */
    Object getValueFast(Object dataEntity);
}
