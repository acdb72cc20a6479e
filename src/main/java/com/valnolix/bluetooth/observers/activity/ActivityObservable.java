package com.valnolix.bluetooth.observers.activity;

import com.valnolix.bluetooth.observers.Observable;
import com.valnolix.bluetooth.observers.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to notify listeners about new activity value.
 *
 */
public class ActivityObservable implements Observable {

    private List<ActivityObserver> observers;
    /**
     * Both levels start at zero and timeStamp at 0 until first set, and observers receive those
     * defaults.
     */
    private float activityLevel;
    private double doubleActivityLevel;
    private long timeStamp;

    public ActivityObservable() {
        observers = new ArrayList<>();
    }

    @Override
    public void addObserver(final Observer o) {
        // Duplicates are ignored; a non-ActivityObserver argument throws ClassCastException.
        if (!observers.contains(o)) {
            observers.add((ActivityObserver) o);
        }
    }

    @Override
    public void removeObserver(final Observer o) {
        int i = observers.indexOf(o);
        if (i != -1) {
            observers.remove(i);
        }
    }

    @Override
    public void notifyObservers() {
        // Every observer gets both callbacks on each notify, so setting only one level also
        // re-sends the other's last value.
        for (ActivityObserver observer : observers) {
            observer.updateActivity(activityLevel, timeStamp);
            observer.updateDoubleActivity(doubleActivityLevel);
        }
    }

    /**
     * Called to inform observers about new measurements' activity value and corresponding data timestamp.
     *
     * @param data      measurements' activity value
     * @param timeStamp timestamp of new data
     */
    public void setActivityLevel(final long data, final long timeStamp) {
        this.activityLevel = data;
        this.timeStamp = timeStamp;
        notifyObservers();
    }

    /**
     * Set the value for double activity observers.
     *
     * @param doubleActivityLevel the activity value
     */
    public void setDoubleActivityLevel(double doubleActivityLevel) {
        this.doubleActivityLevel = doubleActivityLevel;
        notifyObservers();
    }
}
