// Stand-in for the platform class kd.bos.form.control.events.RateEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RateEvent extends EventObject {
    private final Number score;

    public RateEvent(Object source, Number score) {
        super(source);
        this.score = score;
    }

    public Number getRateScore() {
        return score;
    }
}
