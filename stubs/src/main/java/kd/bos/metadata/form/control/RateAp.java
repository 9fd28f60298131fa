// Stand-in for the platform class kd.bos.metadata.form.control.RateAp.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Rate;
import kd.bos.metadata.form.ControlAp;

public class RateAp extends ControlAp {
    private boolean allowHalf;
    private int showTextType;
    private String lock;

    public void setAllowHalf(boolean allowHalf) {
        this.allowHalf = allowHalf;
    }

    public void setShowTextType(int showTextType) {
        this.showTextType = showTextType;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    @Override
    protected Control newControl() {
        return new Rate();
    }
}
