// Stand-in for the platform class kd.bos.metadata.form.container.TabAp.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ContainerAp;

public class TabAp extends ContainerAp {
    private int tabStyle;

    public void setTabStyle(int tabStyle) {
        this.tabStyle = tabStyle;
    }

    @Override
    protected Control newControl() {
        return new Tab();
    }
}
