// Stand-in for the platform class kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: the properties of a type, by ordinal and by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        byName.put(property.getName(), property);
        return super.add(property);
    }

    /** The property of that name, null if the type has none. */
    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }

    /** Collection properties of this type; with includeChildren also those of the rows' types, deeper down. */
    public List<ICollectionProperty> getCollectionProperties(boolean includeChildren) {
        List<ICollectionProperty> result = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof ICollectionProperty) {
                ICollectionProperty collection = (ICollectionProperty) property;
                result.add(collection);
                if (includeChildren) {
                    result.addAll(collection.getDynamicCollectionItemPropertyType().getProperties().getCollectionProperties(true));
                }
            }
        }
        return result;
    }
}
