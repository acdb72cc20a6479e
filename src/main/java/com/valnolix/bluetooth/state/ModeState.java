/*
 * Base of the mode states: the constructor caches the mode's address and sensor, and
 * Mode.setModeState stores a state and then calls performState on it immediately.
 */
package com.valnolix.bluetooth.state;

import com.valnolix.bluetooth.Sensor;
import com.valnolix.bluetooth.strategy.Mode;

public abstract class ModeState {

    protected String address;
    protected Mode device;
    protected Sensor sensor;

    protected ModeState(Mode mode) {
        this.device = mode;
        this.address = mode.getAddress();
        this.sensor = mode.getSensorData();
    }

    public abstract void performState();
}
