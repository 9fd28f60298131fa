// Stand-in for the platform class kd.bos.metadata.form.control.LabelAp.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    @Override
    protected Control newControl() {
        return new Label();
    }
}
