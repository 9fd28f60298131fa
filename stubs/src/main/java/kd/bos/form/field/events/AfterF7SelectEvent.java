// Stand-in for the platform class kd.bos.form.field.events.AfterF7SelectEvent.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
