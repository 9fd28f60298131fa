// Stand-in for the platform class kd.bos.form.field.MulBasedataEdit.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
