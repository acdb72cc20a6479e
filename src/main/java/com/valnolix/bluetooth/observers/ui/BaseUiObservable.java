/*
 * Contract for a store of UI values with one notify method per value, each pushing only that value
 * to registered observers; UiObservable implements it with one setter per field.
 */
package com.valnolix.bluetooth.observers.ui;

import com.valnolix.bluetooth.observers.Observer;

public interface BaseUiObservable {
    void addObserver(final Observer o);

    void removeObserver(final Observer o);

    void notifyUpdateBatteryLevel();

    void notifySignalLevel();

    void notifyActivityLevel();

    void notifyDoubleActivityLevel();

    void notifyAwakeDetected();

    void notifyMoveDetected();

    void notifyBabyPosition();

    void notifyStatus();

    void notifyName();

    void notifyBreath();

    /**
     * Called to notify observers about new alarm occurrence.
     */
    void notifyAlarm();
}
