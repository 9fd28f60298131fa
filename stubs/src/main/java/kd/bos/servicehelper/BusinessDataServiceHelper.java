// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper: whole typed rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {

    /** The stored rows of those pks, keyed by pk; pks with no row are left out. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = Store.load(entityName, pk);
            if (row != null) {
                rows.put(row.getPkValue(), row);
            }
        }
        return rows;
    }
}
