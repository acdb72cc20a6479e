/*
 * Receives UI updates through one callback per value. UiObservable calls only the callback
 * matching the setter used, so an implementation should keep each value it needs as it arrives.
 */
package com.valnolix.bluetooth.observers.ui;

import com.valnolix.bluetooth.observers.Observer;
import com.valnolix.bluetooth.observers.connection.ConnectionStatus;
import com.valnolix.ui.items.AlarmItem;

public interface UiObserver extends Observer {

    void updateBatteryLevel(float data);

    void updateSignalLevel(int rssi);

    void updateActivityLevel(int data);

    void updateDoubleActivityLevel(double data);

    void updateAwakeDetected(boolean awakeDetected);

    void updateMoveDetected(boolean moveDetected);

    void updateBabyPosition(boolean babyBack);

    /**
     * Receives null if notifyStatus runs before any status was set.
     */
    void updateStatus(ConnectionStatus status);

    void updateName(String name);

    void updateAlarm(AlarmItem alarm);

    void updateBreath(double breath);
}
