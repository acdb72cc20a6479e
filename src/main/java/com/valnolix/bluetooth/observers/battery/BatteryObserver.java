package com.valnolix.bluetooth.observers.battery;

import com.valnolix.bluetooth.observers.Observer;

/**
 * Used to create observer classes for battery observable, implementing Observer pattern.
 *
 */

public interface BatteryObserver extends Observer {
    /**
     * Receives the int level from BatteryObservable widened to float.
     */
    void update(float batteryLevel);
}
