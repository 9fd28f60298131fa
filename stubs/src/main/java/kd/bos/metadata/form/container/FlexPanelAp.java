// Stand-in for the platform class kd.bos.metadata.form.container.FlexPanelAp (layout settings are not kept: nothing draws them).
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp {

    public void setDirection(String direction) {
    }

    public void setJustifyContent(String justifyContent) {
    }

    public void setAlignItems(String alignItems) {
    }

    public void setWrap(boolean wrap) {
    }

    @Override
    protected Control newControl() {
        return new Container();
    }
}
