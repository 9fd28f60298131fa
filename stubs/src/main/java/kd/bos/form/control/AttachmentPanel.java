// Stand-in for the platform class kd.bos.form.control.AttachmentPanel.
package kd.bos.form.control;

public class AttachmentPanel extends Control {

    public void bindData(Object attachments) {
        record("attachments " + attachments);
    }
}
