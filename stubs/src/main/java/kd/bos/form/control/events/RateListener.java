// Stand-in for the platform interface kd.bos.form.control.events.RateListener.
package kd.bos.form.control.events;

public interface RateListener {
    void update(RateEvent rateEvent);
}
