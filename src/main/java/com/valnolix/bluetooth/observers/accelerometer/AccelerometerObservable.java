package com.valnolix.bluetooth.observers.accelerometer;

import com.valnolix.bluetooth.observers.Observable;
import com.valnolix.bluetooth.observers.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to notify listeners about new accelerometer values.
 *
 */
public class AccelerometerObservable implements Observable {

    private List<AccelerometerObserver> observers;
    private double x, y, z;

    public AccelerometerObservable() {
        observers = new ArrayList<>();
    }

    @Override
    public void addObserver(final Observer o) {
        // Duplicates are ignored. The cast runs only for new entries, so a
        // non-AccelerometerObserver argument throws ClassCastException.
        if (!observers.contains(o)) {
            observers.add((AccelerometerObserver) o);
        }
    }

    @Override
    public void removeObserver(final Observer o) {
        // Matches by equals and removes the first hit; an observer that is not registered is a
        // no-op.
        int i = observers.indexOf(o);
        if (i != -1) {
            observers.remove(i);
        }
    }

    @Override
    public void notifyObservers() {
        // Callbacks must not add or remove observers here, or the list iterator throws
        // ConcurrentModificationException.
        for (AccelerometerObserver observer : observers) {
            observer.update(x, y, z);
        }
    }

    /**
     * Called to inform observers about new measurements' accelerometer values.
     *
     * @param x measurements' X axis value
     * @param y measurements' Y axis value
     * @param z measurements' Z axis value
     */
    public void setAccelerometerData(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        notifyObservers();
    }
}
