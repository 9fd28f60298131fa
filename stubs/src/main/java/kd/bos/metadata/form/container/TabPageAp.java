// Stand-in for the platform class kd.bos.metadata.form.container.TabPageAp.
package kd.bos.metadata.form.container;

import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp {

    @Override
    protected Control newControl() {
        return new TabPage();
    }
}
