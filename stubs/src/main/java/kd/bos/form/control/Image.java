// Stand-in for the platform class kd.bos.form.control.Image.
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String url) {
        record("url " + url);
    }
}
