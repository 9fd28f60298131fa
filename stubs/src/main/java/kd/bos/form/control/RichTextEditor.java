// Stand-in for the platform class kd.bos.form.control.RichTextEditor: keeps the text the user or the code put in.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("text " + text);
    }
}
