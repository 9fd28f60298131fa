// Stand-in for the platform class kd.hr.hbp.common.util.HRDynamicObjectUtils.
package kd.hr.hbp.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {

    /** Every property of the row by name (references as rows, entries as collections). */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            map.put(property.getName(), obj.get(property.getName()));
        }
        return map;
    }
}
