package com.valnolix.bluetooth.observers.signal;

import com.valnolix.bluetooth.observers.Observable;
import com.valnolix.bluetooth.observers.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to notify listeners about new RSSI value.
 *
 */
public class SignalObservable implements Observable {

    private List<SignalObserver> observers;
    /**
     * Zero until setRssi runs; a direct notifyObservers call sends that zero.
     */
    private int rssi;

    public SignalObservable() {
        observers = new ArrayList<>();
    }

    @Override
    public void addObserver(final Observer o) {
        if (!observers.contains(o)) {
            // Duplicates are ignored; a non-SignalObserver argument throws ClassCastException.
            observers.add((SignalObserver) o);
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
        for (SignalObserver observer : observers) {
            observer.update(rssi);
        }
    }

    /**
     * Called to notify observers about new signal strength value.
     * @param data rssi value
     */
    public void setRssi(final int data) {
        // Assigned before notifying so every observer reads the new value.
        this.rssi = data;
        notifyObservers();
    }
}
