// Stand-in for the platform class kd.bos.metadata.form.container.TabAp (the tab style is not kept: nothing draws it).
package kd.bos.metadata.form.container;

import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ContainerAp;

public class TabAp extends ContainerAp {

    public void setTabStyle(int tabStyle) {
    }

    @Override
    protected Control newControl() {
        return new Tab();
    }
}
