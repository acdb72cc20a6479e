/*
 * Caches the latest UI-facing values (battery, signal, activity, movement, position, connection
 * status, name, alarm and breath) and fans each out to registered UiObservers. Each setter stores
 * one field and then calls its matching notify method, which sends only that field to every
 * observer, so observers hear single-value changes rather than full snapshots. Observers live in a
 * CopyOnWriteArrayList, so the list itself can be changed from other threads while a notify loop
 * runs.
 */
package com.valnolix.bluetooth.observers.ui;

import com.valnolix.bluetooth.observers.Observer;
import com.valnolix.bluetooth.observers.connection.ConnectionStatus;
import com.valnolix.ui.items.AlarmItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UiObservable implements BaseUiObservable {

    /**
     * Fields start at Java defaults (0, false, null) until their setter runs; calling a notify
     * method first sends that default.
     */
    private float batteryLevel;
    private int rssi;
    private int activityLevel;
    private double doubleActivityLevel;
    private boolean awakeDetected;
    private boolean moveDetected;
    private boolean babyBack;
    private ConnectionStatus connectionStatus;
    private String name;
    private AlarmItem alarmItem;
    /**
     * Copy-on-write means every add or remove copies the array, which suits frequent notification
     * and rare registration changes.
     */
    private List<UiObserver> observers;
    private double breath;

    public UiObservable() {
        observers = new CopyOnWriteArrayList<>();
    }

    @Override
    public void addObserver(Observer o) {
        // Duplicates, judged by equals, are skipped; an argument that is not a UiObserver fails
        // the cast with ClassCastException.
        if (!observers.contains(o)) {
            observers.add((UiObserver) o);
        }
    }

    @Override
    public void removeObserver(Observer o) {
        // Removes only the first match by equals; removing an observer that was never registered
        // does nothing.
        int i = observers.indexOf(o);
        if (i != -1) {
            observers.remove(i);
        }
    }

    @Override
    public void notifyUpdateBatteryLevel() {
        // Every notify loop iterates a snapshot, so callbacks may add or remove observers.
        for (UiObserver observer : observers) {
            observer.updateBatteryLevel(batteryLevel);
        }
    }

    @Override
    public void notifySignalLevel() {
        for (UiObserver observer : observers) {
            observer.updateSignalLevel(rssi);
        }
    }

    @Override
    public void notifyActivityLevel() {
        for (UiObserver observer : observers) {
            observer.updateActivityLevel(activityLevel);
        }
    }

    @Override
    public void notifyDoubleActivityLevel() {
        for (UiObserver observer : observers) {
            observer.updateDoubleActivityLevel(doubleActivityLevel);
        }
    }

    @Override
    public void notifyAwakeDetected() {
        for (UiObserver observer : observers) {
            observer.updateAwakeDetected(awakeDetected);
        }
    }

    @Override
    public void notifyMoveDetected() {
        for (UiObserver observer : observers) {
            observer.updateMoveDetected(moveDetected);
        }
    }

    @Override
    public void notifyBabyPosition() {
        for (UiObserver observer : observers) {
            observer.updateBabyPosition(babyBack);
        }
    }

    @Override
    public void notifyStatus() {
        for (UiObserver observer : observers) {
            observer.updateStatus(connectionStatus);
        }
    }

    @Override
    public void notifyName() {
        for (UiObserver observer : observers) {
            observer.updateName(name);
        }
    }

    @Override
    public void notifyAlarm() {
        for (UiObserver observer : observers) {
            observer.updateAlarm(alarmItem);
        }
    }

    @Override
    public void notifyBreath() {
        for (UiObserver observer : observers) {
            observer.updateBreath(breath);
        }
    }

    /**
     * Battery level is a float here while rssi and activityLevel are ints; values pass through
     * unchanged, with no range check.
     */
    public void setBatteryLevel(final float data) {
        this.batteryLevel = data;
        notifyUpdateBatteryLevel();
    }

    public void setSignalLevel(final int data) {
        this.rssi = data;
        notifySignalLevel();
    }

    public void setActivityLevel(final int data) {
        this.activityLevel = data;
        notifyActivityLevel();
    }

    public void setDoubleActivityLevel(double doubleActivityLevel) {
        this.doubleActivityLevel = doubleActivityLevel;
        notifyDoubleActivityLevel();
    }

    /**
     * A null status is stored and forwarded as is, so observers receive null.
     */
    public void setConnectionStatus(final ConnectionStatus status) {
        this.connectionStatus = status;
        notifyStatus();
    }

    public void setAwakeDetected(boolean data) {
        this.awakeDetected = data;
        notifyAwakeDetected();
    }

    /**
     * The flag changes name on its way through: setBabyBack feeds notifyBabyPosition, which calls
     * updateBabyPosition.
     */
    public void setBabyBack(boolean babyBack) {
        this.babyBack = babyBack;
        notifyBabyPosition();
    }

    public void setMoveDetected(boolean data) {
        this.moveDetected = data;
        notifyMoveDetected();
    }

    /**
     * Name changes are broadcast even when the new name equals the old one; no setter here
     * compares before notifying.
     */
    public void setName(String name) {
        this.name = name;
        notifyName();
    }

    /**
     * Called to inform observers about new alarm occurrence.
     *
     * @param alarmItem newly received alarm
     */
    public void setAlarmItem(AlarmItem alarmItem) {
        this.alarmItem = alarmItem;
        notifyAlarm();
    }

    public void setBreath(double breath) {
        this.breath = breath;
        notifyBreath();
    }

    /**
     * Used to check if there are any observers connected to this object.
     *
     * @return true if there are no observers assigned, false otherwise.
     */
    public boolean isEmpty() {
        // Reads the live list, so the result can be out of date as soon as another thread
        // registers or removes an observer.
        return observers.isEmpty();
    }
}
