// Stand-in for the platform class kd.bos.metadata.form.Margin.
package kd.bos.metadata.form;

public class Margin {
    private String top;

    public void setTop(String top) {
        this.top = top;
    }
}
