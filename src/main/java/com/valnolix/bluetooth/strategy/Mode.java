/*
 * Base of the device strategies. It holds the observables shared by the sensor, the states and the
 * UI, along with the current ModeState and the calibration flags. The constructor builds every
 * observable before the Sensor. The lifecycle callbacks here only reset calibrateFinish or update
 * firstCalibrate; subclasses call super first and then install states. setModeState stores the new
 * state before running it, so a performState that reads getModeState sees itself, which
 * Reconnect's timer check relies on.
 */
package com.valnolix.bluetooth.strategy;

import android.content.Context;

import com.valnolix.bluetooth.Sensor;
import com.valnolix.bluetooth.observers.accelerometer.AccelerometerObservable;
import com.valnolix.bluetooth.observers.battery.BatteryObservable;
import com.valnolix.bluetooth.observers.callibrate.CalibrationObserver;
import com.valnolix.bluetooth.observers.connection.ConnectionObservable;
import com.valnolix.bluetooth.observers.event.EventNotificationObservable;
import com.valnolix.bluetooth.observers.signal.SignalObservable;
import com.valnolix.bluetooth.observers.ui.UiObservable;
import com.valnolix.bluetooth.state.ModeState;
import com.valnolix.core.BluetoothApplication;

public abstract class Mode implements ModeLifecycle {
    /**
     * Null until the first setModeState; Device.onRestart's instanceof check is false for null, so
     * it still installs Reconnect.
     */
    protected ModeState modeState;
    protected String address;
    protected BluetoothApplication application;
    protected AccelerometerObservable accelerometerObservable;
    protected BatteryObservable batteryObservable;
    protected ConnectionObservable connectionObservable;
    protected EventNotificationObservable eventNotificationObservable;
    protected SignalObservable signalObservable;
    protected UiObservable uiObservable;
    protected Sensor sensorData;
    protected boolean calibrateFinish;
    /**
     * True from construction until a successful onCalibrateFinish; onCalibrate overwrites it with
     * the caller's value.
     */
    protected boolean firstCalibrate;


    @Override
    public void onStart() {
        calibrateFinish = false;
    }

    @Override
    public void onStop() {
        calibrateFinish = false;
    }

    @Override
    public void onCalibrate(CalibrationObserver observer, boolean firstCalibrate) {
        this.firstCalibrate = firstCalibrate;
        calibrateFinish = false;
    }

    @Override
    public void onCalibrateFinish(boolean result) {
        if (result) {
            firstCalibrate = false;

        }
    }

    @Override
    public void onRestart() {
        calibrateFinish = false;
    }

    /**
     * @param context Not null
     * @param address Not null
     */
    protected Mode(Context context, String address) {
        this.address = address;
        application = (BluetoothApplication) context.getApplicationContext();
        accelerometerObservable = new AccelerometerObservable();
        batteryObservable = new BatteryObservable();
        connectionObservable = new ConnectionObservable();
        eventNotificationObservable = new EventNotificationObservable();
        signalObservable = new SignalObservable();
        uiObservable = new UiObservable();
        /* sensorData must initialized subsequently. Since sensorData is associated with each observer. */
        sensorData = new Sensor(this);

        firstCalibrate = true;
    }

    /**
     * performState runs synchronously on the caller's thread. The previous state is not stopped
     * here, so a state with a timer such as Reconnect must be stopped separately, as Device.onStop
     * does.
     */
    public void setModeState(ModeState modeState) {
        this.modeState = modeState;
        this.modeState.performState();
    }

    public Sensor getSensorData() {
        return sensorData;
    }

    public ModeState getModeState() {
        return modeState;
    }

    public String getAddress() {
        return address;
    }

    public AccelerometerObservable getAccelerometerObservable() {
        return accelerometerObservable;
    }

    public BatteryObservable getBatteryObservable() {
        return batteryObservable;
    }

    public ConnectionObservable getConnectionObservable() {
        return connectionObservable;
    }

    public SignalObservable getSignalObservable() {
        return signalObservable;
    }

    public UiObservable getUiObservable() {
        return uiObservable;
    }

    public BluetoothApplication getApplication() {
        return application;
    }

    /**
     * Because it is a shared resource it must be synchronized.
     *
     * @return Observable to notify recording timing of sensor data.
     */
    public synchronized EventNotificationObservable getEventNotificationObservable() {
        return eventNotificationObservable;
    }

}
