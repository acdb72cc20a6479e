package com.valnolix.bluetooth.observers.activity;

import com.valnolix.bluetooth.observers.Observer;

/**
 * Used to create observer classes for activity observable, implementing Observer pattern.
 *
 */
public interface ActivityObserver extends Observer {
    /**
     * Called together with updateDoubleActivity on every notification, carrying the last stored
     * values.
     */
    void updateActivity(final float activityLevel, long timeStamp);

    void updateDoubleActivity(double value);
}
