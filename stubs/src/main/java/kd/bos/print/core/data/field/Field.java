// Stand-in for the platform class kd.bos.print.core.data.field.Field: one value of a print row.
package kd.bos.print.core.data.field;

public abstract class Field {
    public abstract Object getValue();

    @Override
    public String toString() {
        Object value = getValue();
        return value == null ? "" : value.toString();
    }
}
