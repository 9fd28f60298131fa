// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: a named list of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds the property at the next ordinal (stand-in: types are built from the metadata JSON). */
    public <P extends DynamicProperty> P addProperty(P property) {
        if (properties.get(property.getName()) != null) {
            throw new IllegalArgumentException(name + " declares " + property.getName() + " twice");
        }
        property.ordinal = properties.size();
        properties.add(property);
        return property;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }
}
