// Stand-in for the platform class kd.bos.entity.datamodel.TableValueSetter: entry rows given field by field.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> columns = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        columns.add(new ArrayList<>(Arrays.asList(values)));
    }

    public void addRow(Object... values) {
        for (int i = 0; i < fields.size(); i++) {
            columns.get(i).add(i < values.length ? values[i] : null);
        }
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        int count = 0;
        for (List<Object> column : columns) {
            count = Math.max(count, column.size());
        }
        return count;
    }

    public Object getValue(String field, int row) {
        List<Object> column = columns.get(fields.indexOf(field));
        return row < column.size() ? column.get(row) : null;
    }
}
