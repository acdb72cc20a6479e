/*
 * Gets each alarm passed to EventNotificationObservable.setAlarmItem, including null if given.
 */
package com.valnolix.bluetooth.observers.event;

import com.valnolix.bluetooth.observers.Observer;
import com.valnolix.ui.items.AlarmItem;

public interface EventNotificationObserver extends Observer {
    void updateAlarm(AlarmItem alarm);
}
