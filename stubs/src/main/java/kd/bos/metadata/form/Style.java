// Stand-in for the platform class kd.bos.metadata.form.Style (the stand-in draws nothing, so the style is not kept).
package kd.bos.metadata.form;

public class Style {

    public void setMargin(Margin margin) {
    }
}
