package com.valnolix.bluetooth.observers.accelerometer;

import com.valnolix.bluetooth.observers.Observer;

/**
 * Used to create observer classes for accelerometer observable, implementing Observer pattern.
 *
 */
public interface AccelerometerObserver extends Observer {
    /**
     * Receives all three axes from a single setAccelerometerData call.
     */
    void update(double valueX, double valueY, double valueZ);
}
