// Stand-in for the platform class kd.bos.form.field.DateTimeEdit.
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}
