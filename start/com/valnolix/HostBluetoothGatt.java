package com.valnolix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The phone's GATT client as the host plays it: a characteristic read or write is answered by its
 * callback after the call has returned, as the radio answers it, not inside the call.
 */
@Implements(BluetoothGatt.class)
public class HostBluetoothGatt extends ShadowBluetoothGatt {

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        new Handler(Looper.getMainLooper()).post(() -> super.writeCharacteristic(characteristic));
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        new Handler(Looper.getMainLooper()).post(() -> super.readCharacteristic(characteristic));
        return true;
    }
}
