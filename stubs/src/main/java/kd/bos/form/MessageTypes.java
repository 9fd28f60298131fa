// Stand-in for the platform enum kd.bos.form.MessageTypes.
package kd.bos.form;

public enum MessageTypes {
    Image_m
}
