package com.valnolix.bluetooth.observers.battery;

import com.valnolix.bluetooth.observers.Observable;
import com.valnolix.bluetooth.observers.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to notify listeners about new battery level value.
 *
 */
public class BatteryObservable implements Observable {

    private List<BatteryObserver> observers;
    /**
     * Stored as int but passed to observers widened to float, so values arrive whole.
     */
    private int batteryLevel;

    public BatteryObservable() {
        observers = new ArrayList<>();
    }

    @Override
    public void addObserver(final Observer o) {
        // Duplicates are ignored; a non-BatteryObserver argument throws ClassCastException.
        if (!observers.contains(o)) {
            observers.add((BatteryObserver) o);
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
        for (BatteryObserver observer : observers) {
            observer.update(batteryLevel);
        }
    }

    /**
     * Called to inform observers about new battery's level value.
     *
     * @param data battery's level value
     */
    public void setBatteryLevel(int data) {
        // Assigned before notifying so observers read the new value; notifies even when unchanged.
        this.batteryLevel = data;
        notifyObservers();
    }
}
