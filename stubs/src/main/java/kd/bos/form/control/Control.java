// Stand-in for the platform class kd.bos.form.control.Control: a control of a view; what it is told is recorded.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.standin.FormView;

public class Control {
    protected String key;
    protected IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Records what the control was told, on the view it belongs to. */
    protected void record(String what) {
        if (view instanceof FormView) {
            ((FormView) view).record(key + ": " + what);
        }
    }
}
