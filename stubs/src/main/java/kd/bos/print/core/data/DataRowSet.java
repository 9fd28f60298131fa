// Stand-in for the platform class kd.bos.print.core.data.DataRowSet: one printed row, field key to value.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

public class DataRowSet {
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public Field put(String key, Field field) {
        return fields.put(key, field);
    }

    public Map<String, Field> getFields() {
        return fields;
    }
}
