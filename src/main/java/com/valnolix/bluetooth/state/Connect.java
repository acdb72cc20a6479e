/*
 * Connects to the sensor when performed by calling the GATT manager's init and then connect, in
 * that order; Device installs this state from onStart.
 */
package com.valnolix.bluetooth.state;

import com.valnolix.bluetooth.GattManager;
import com.valnolix.bluetooth.strategy.Mode;

public class Connect extends ModeState {

    private GattManager gattManager;

    public Connect(Mode mode, GattManager gattManager) {
        super(mode);
        this.gattManager = gattManager;
    }

    @Override
    public void performState() {
        gattManager.init();
        gattManager.connect();
    }
}
