// Stand-in for the platform class kd.bos.metadata.form.container.FlexPanelAp.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp {
    private String direction;
    private String justifyContent;
    private String alignItems;
    private boolean wrap;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    @Override
    protected Control newControl() {
        return new Container();
    }
}
