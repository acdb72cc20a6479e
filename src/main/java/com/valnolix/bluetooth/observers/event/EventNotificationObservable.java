/*
 * Holds the latest AlarmItem and a list of alarm observers. setAlarmItem replaces the stored item
 * and immediately hands it to each observer in the order they registered.
 */
package com.valnolix.bluetooth.observers.event;

import com.valnolix.bluetooth.observers.Observable;
import com.valnolix.bluetooth.observers.Observer;
import com.valnolix.ui.items.AlarmItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to notify listeners about new alarm.
 *
 */
public class EventNotificationObservable implements Observable {

    private List<EventNotificationObserver> observers;
    /**
     * Only the most recent alarm is kept, and it is null until setAlarmItem runs, so an earlier
     * notifyObservers call passes null.
     */
    private AlarmItem alarmItem;

    public EventNotificationObservable() {
        observers = new ArrayList<>();
    }

    @Override
    public void addObserver(Observer o) {
        // Duplicate registrations are ignored by equals; an argument that is not an
        // EventNotificationObserver fails the cast.
        if (!observers.contains(o)) {
            observers.add((EventNotificationObserver) o);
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
        for (EventNotificationObserver observer : observers) {
            observer.updateAlarm(alarmItem);
        }
    }

    /**
     * Called to inform observers about new alarm occurrence.
     * @param alarmItem newly received alarm
     */
    public void setAlarmItem(AlarmItem alarmItem) {
        this.alarmItem = alarmItem;
        // Notification runs on the caller's thread, so setAlarmItem returns only after every
        // observer's updateAlarm has returned.
        notifyObservers();
    }
}
