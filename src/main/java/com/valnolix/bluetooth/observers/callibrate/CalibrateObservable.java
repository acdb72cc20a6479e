/*
 * Keeps one calibration flag and a list of observers. setCalibrate stores the flag and at once
 * pushes it to every registered observer in the order they registered, so an observer that
 * registers later hears nothing until the next setCalibrate or notifyObservers call.
 */
package com.valnolix.bluetooth.observers.callibrate;

import com.valnolix.bluetooth.observers.Observable;
import com.valnolix.bluetooth.observers.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to notify listeners about calibration status.
 *
 */
public class CalibrateObservable implements Observable {

    private List<CalibrationObserver> observers;
    private boolean calibrate;

    public CalibrateObservable() {
        observers = new ArrayList<>();
    }

    @Override
    public void addObserver(Observer o) {
        // contains uses equals, so an observer already listed is skipped; an argument that is not
        // a CalibrationObserver fails the cast with ClassCastException.
        if (!observers.contains(o)) {
            observers.add((CalibrationObserver) o);
        }
    }

    @Override
    public void removeObserver(Observer o) {
        int i = observers.indexOf(o);
        if (i != -1) {
            observers.remove(i);
        }
    }

    @Override
    public void notifyObservers() {
        // This is a plain ArrayList iterator, so an observer that adds or removes observers inside
        // its callback can trigger ConcurrentModificationException.
        for (CalibrationObserver observer : observers) {
            observer.updateCalibrationStatus(calibrate);
        }
    }

    /**
     * Called to notify observers about calibration status.
     * @param boolVal calibration status
     */
    public void setCalibrate(boolean boolVal) {
        this.calibrate = boolVal;
        notifyObservers();
    }
}
