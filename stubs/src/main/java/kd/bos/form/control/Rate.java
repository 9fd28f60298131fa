// Stand-in for the platform class kd.bos.form.control.Rate: a star rating; a user's rating goes to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RateListener;

public class Rate extends Control {
    private final List<RateListener> rateListeners = new ArrayList<>();
    private Number rateScore;

    public void addRateListener(RateListener listener) {
        rateListeners.add(listener);
    }

    public List<RateListener> getRateListeners() {
        return rateListeners;
    }

    public Number getRateScore() {
        return rateScore;
    }

    public void setRateScore(Number rateScore) {
        this.rateScore = rateScore;
        record("score " + rateScore);
    }
}
