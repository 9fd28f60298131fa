// Stand-in for the platform class kd.bos.form.container.Tab.
package kd.bos.form.container;

public class Tab extends Container {

    public void selectTab(String tabKey) {
        record("select " + tabKey);
    }
}
