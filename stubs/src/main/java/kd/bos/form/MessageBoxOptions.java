// Stand-in for the platform enum kd.bos.form.MessageBoxOptions.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo, YesNoCancel
}
