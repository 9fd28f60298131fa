// Stand-in for the platform class kd.bos.form.ShowType.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer, NewTabPage
}
