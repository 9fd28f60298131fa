// Stand-in for the platform class kd.bos.metadata.form.control.RateAp (display settings are not kept: nothing draws them).
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Rate;
import kd.bos.metadata.form.ControlAp;

public class RateAp extends ControlAp {

    public void setAllowHalf(boolean allowHalf) {
    }

    public void setShowTextType(int showTextType) {
    }

    public void setLock(String lock) {
    }

    @Override
    protected Control newControl() {
        return new Rate();
    }
}
