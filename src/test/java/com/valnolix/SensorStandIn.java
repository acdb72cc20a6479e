/*
 * Answers the app's Bluetooth calls as the sensor would. The constructor registers this object as
 * the device's GATT interceptor. From then on, each connectGatt the app makes passes a new
 * BluetoothGatt to onNewGattConnection. That method loads the four services into it and brings the
 * link up if the sensor is in range. The test then drives the newest connection through advertise,
 * notifyReading, leave and lastWritten. Those calls other than advertise need a connection to have
 * been made first, because until then gatt is null.
 */
package com.valnolix;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.valnolix.utils.UUIDs;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Plays the sensor's side of GATT for the app: its advert, and on each connectGatt the services
 * and characteristics the app uses, a link that comes up while the sensor is in range, reads,
 * written values and notifications.
 */
class SensorStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    final String address;
    final BluetoothDevice device;
    /**
     * This is the only characteristic allowed to notify, and notifyReading changes its value.
     */
    final BluetoothGattCharacteristic data = characteristic(UUIDs.ACCELEROMETER_DATA14,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    final BluetoothGattCharacteristic led = characteristic(0xAA62, BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattService[] services;
    /**
     * Holds the most recent connection only; each new connectGatt replaces it, so notifyReading,
     * leave and lastWritten act on the newest link.
     */
    BluetoothGatt gatt;
    /**
     * Counts how many connections the app has opened, so a test can check reconnects.
     */
    int gatts;
    /**
     * Decides whether a new connection comes up; leave clears it, and nothing here sets it back.
     */
    boolean inRange = true;
    static final int RSSI = -65;

    SensorStandIn(BluetoothAdapter adapter, String address, String name) {
        this.address = address;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // From here on, connectGatt on this device calls onNewGattConnection.
        shadowOf(device).setGattConnectionInterceptor(this);
        // Gives the data characteristic a writable descriptor, so the app finds one when it looks
        // it up by that UUID.
        data.addDescriptor(new BluetoothGattDescriptor(UUIDs.getUuid(UUIDs.DESCRIPTOR), BluetoothGattDescriptor.PERMISSION_WRITE));
        // This is the value a read returns before any reading has been notified.
        data.setValue(new byte[]{1, 2, 3});
        BluetoothGattCharacteristic battery = characteristic(UUIDs.BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ);
        battery.setValue(new byte[]{75});
        BluetoothGattCharacteristic info = characteristic(UUIDs.DEVICE_INFO, BluetoothGattCharacteristic.PROPERTY_READ);
        info.setValue(new byte[]{7});
        services = new BluetoothGattService[]{
                service(UUIDs.ACCELEROMETER_SERVICE, data,
                        characteristic(UUIDs.ACCELEROMETER_CONFIG, BluetoothGattCharacteristic.PROPERTY_WRITE)),
                service(UUIDs.BATTERY_SERVICE, battery),
                service(UUIDs.DEVICE_INFO_SERVICE, info),
                service(0xAA60, led)};
    }

    private static BluetoothGattCharacteristic characteristic(int uuid, int properties) {
        // The characteristics carry properties only; permissions are 0.
        return new BluetoothGattCharacteristic(UUIDs.getUuid(uuid), properties, 0);
    }

    private static BluetoothGattService service(int uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUIDs.getUuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        gatts++;
        for (BluetoothGattService service : services) {
            // Every connection is given the same characteristic objects, so a value set on one
            // shows on every link.
            shadowOf(newGatt).addDiscoverableService(service);
        }
        // Notifications are allowed on the data characteristic only.
        shadowOf(newGatt).allowCharacteristicNotification(data);
        shadowOf(newGatt).setRssi(RSSI);
        // The link comes up after connectGatt has returned, as a radio link does.
        if (inRange) {
            // The connection is posted to the main looper, so it fires only when the test idles
            // the looper, after connectGatt has returned. An out-of-range sensor posts nothing,
            // and that link stays down.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(address));
        }
    }

    /** The sensor's advert as the phone's scanner reports it. */
    void advertise(ScanCallback callback, int advertRssi) {
        // The advert has no scan record and a timestamp of 0; advertRssi is separate from the RSSI
        // reported on the connection.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, advertRssi, 0));
    }

    /** One accelerometer reading, notified on 0xAA16. */
    void notifyReading(int... values) {
        byte[] value = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each int keeps only its low 8 bits, so 200 is sent as -56 and 256 as 0.
            value[i] = (byte) values[i];
        }
        data.setValue(value);
        // The app's callback runs right away on the calling thread, not through the looper.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
    }

    /** The sensor goes out of range: the link drops. */
    void leave() {
        // The flag is cleared before the disconnection, so a reconnect the app attempts in
        // response never comes up.
        inRange = false;
        shadowOf(gatt).notifyDisconnection(address);
    }

    byte[] lastWritten() {
        // Returns the bytes last written on the newest connection, whichever characteristic they
        // went to.
        return shadowOf(gatt).getLatestWrittenBytes();
    }
}
