// Stand-in for the platform class kd.bos.metadata.form.Margin (the stand-in draws nothing, so the margin is not kept).
package kd.bos.metadata.form;

public class Margin {

    public void setTop(String top) {
    }
}
