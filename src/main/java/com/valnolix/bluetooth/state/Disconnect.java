/*
 * Disconnects when performed by delegating to the GATT manager; Device installs this state last in
 * onStop, after stopping any reconnect retries.
 */
package com.valnolix.bluetooth.state;

import com.valnolix.bluetooth.GattManager;
import com.valnolix.bluetooth.strategy.Mode;

public class Disconnect extends ModeState {
    private GattManager gattManager;

    public Disconnect(Mode device, GattManager gattManager) {
        super(device);
        this.gattManager = gattManager;
    }

    @Override
    public void performState() {
        gattManager.disconnect();
    }
}
