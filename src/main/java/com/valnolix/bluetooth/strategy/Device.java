/*
 * Concrete mode that drives one sensor by swapping ModeState objects through setModeState, and
 * each state acts as soon as it is set. onStart connects, and onCalibrate starts the timed
 * calibration. A successful onCalibrateFinish moves to Calibrate, onRestart starts automatic
 * reconnection, and onStop stops retries and disconnects. The algorithmStarted flag survives
 * across calibrations and is reset only in onStart.
 */
package com.valnolix.bluetooth.strategy;

import android.content.Context;

import com.valnolix.bluetooth.GattManager;
import com.valnolix.bluetooth.observers.callibrate.CalibrationObserver;
import com.valnolix.bluetooth.state.Calibrate;
import com.valnolix.bluetooth.state.Connect;
import com.valnolix.bluetooth.state.Disconnect;
import com.valnolix.bluetooth.state.Reconnect;
import com.valnolix.bluetooth.state.StartCalibrate;

/**
 * This class is a concrete strategy class that has various logics.
 *
 */
public class Device extends Mode {
    private String address;
    private boolean calibrateStarted;
    private boolean algorithmStarted;
    private boolean connected;
    private GattManager gattManager;
    private Reconnect reconnect;

    /**
     * @param context not null
     * @param address not null
     */
    public Device(Context context, String address) {
        super(context, address);

        this.address = address;
        gattManager = new GattManager(this, application);
    }

    @Override
    public void onStart() {
        super.onStart();

        calibrateStarted = false;
        algorithmStarted = false;
        connected = false;
        sensorData.registerObservers();
        setModeState(new Connect(this, gattManager));
    }

    @Override
    public void onCalibrate(CalibrationObserver observer, boolean firstCalibrate) {
        super.onCalibrate(observer, firstCalibrate);
        calibrateStarted = true;
        setModeState(new StartCalibrate(this, observer));
    }

    @Override
    public void onCalibrateFinish(boolean result) {
        super.onCalibrateFinish(result);
        if (result) {
            // The current flag is passed before it is set to true: the first success after onStart
            // passes false, and later successes pass true.
            setModeState(new Calibrate(this, null, algorithmStarted));
            algorithmStarted = true;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Skipping when already reconnecting keeps a single timer; a second Reconnect would add
        // another observer and executor.
        if (!(modeState instanceof Reconnect)) {
            reconnect = new Reconnect(this, gattManager);
            setModeState(reconnect);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The reference is kept only so onStop can stop the retry timer; it is null before any
        // restart and after each stop.
        if (reconnect != null) {
            reconnect.stopCommand();
            reconnect = null;
        }
        connected = false;
        calibrateStarted = false;
        sensorData.unregisterObservers();
        setModeState(new Disconnect(this, gattManager));
    }

    @Override
    public String getAddress() {
        return address;
    }

    public void LEDOn() {
        gattManager.LEDOn(true);
    }

    public void LEDOff() {
        gattManager.LEDOff(true);
    }


    /**
     * @param connected Connected when true
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
