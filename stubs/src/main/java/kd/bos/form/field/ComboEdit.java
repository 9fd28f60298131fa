// Stand-in for the platform class kd.bos.form.field.ComboEdit.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        StringBuilder values = new StringBuilder();
        for (ComboItem item : items) {
            values.append(' ').append(item.getValue());
        }
        record("items" + values);
    }
}
