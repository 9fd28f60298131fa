// Stand-in for the platform class kd.bos.print.core.data.field.DateTimeField.
package kd.bos.print.core.data.field;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeField extends Field {
    private final Date value;

    public DateTimeField(Date value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
    }
}
