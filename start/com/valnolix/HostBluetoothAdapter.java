package com.valnolix;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The phone's Bluetooth adapter as the host plays it: switching on or off passes through the
 * turning state for half a second, and each state is broadcast as ACTION_STATE_CHANGED.
 */
@Implements(BluetoothAdapter.class)
public class HostBluetoothAdapter extends ShadowBluetoothAdapter {

    static final long SWITCH_MILLIS = 500;

    @Implementation
    @Override
    protected boolean enable() {
        switchTo(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
        return true;
    }

    @Implementation
    @Override
    protected boolean disable() {
        switchTo(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
        return true;
    }

    private void switchTo(int turning, final int done) {
        announce(turning);
        new Handler(Looper.getMainLooper()).postDelayed(() -> announce(done), SWITCH_MILLIS);
    }

    private void announce(int state) {
        setState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
