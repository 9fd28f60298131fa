// Stand-in for the platform class kd.hr.hbp.common.util.HRDyObjectPropUtil: null-safe reads of a DynamicObject.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {

    /** The row's id, 0 when there is no row. */
    public static Long getId(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }

    public static String getName(DynamicObject obj) {
        return getString(obj, "name");
    }

    /** The property as text, null when there is no row. */
    public static String getString(DynamicObject obj, String property) {
        return obj == null ? null : obj.getString(property);
    }
}
