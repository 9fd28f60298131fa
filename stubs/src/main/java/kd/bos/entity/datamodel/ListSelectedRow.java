// Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRow: a selected list row, equal by primary key.
package kd.bos.entity.datamodel;

import java.util.Objects;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListSelectedRow
                && String.valueOf(primaryKeyValue).equals(String.valueOf(((ListSelectedRow) o).primaryKeyValue));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(String.valueOf(primaryKeyValue));
    }
}
