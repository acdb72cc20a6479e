/*
 * Holds one discovered peer's name and address, plus a port for socket peers, a receive timestamp
 * and a signal strength. Each constructor fills a different subset of fields, from a socket
 * message, from raw strings or from an Android Bluetooth device. Any field a constructor skips
 * stays at its Java default.
 */
package com.valnolix.network.model;

import android.bluetooth.BluetoothDevice;

public class MonDevice {

    private String deviceName;
    private String address;
    private int ipPort;
    private long timestamp;
    private int rssi;

    /**
     * Copies the message's IP address into address and stamps timestamp with the current
     * wall-clock time in milliseconds.
     */
    public MonDevice(SocketInfoMessage pMessage) {
        this.deviceName = pMessage.getDeviceName();
        this.address = pMessage.getIpAddress();
        this.ipPort = pMessage.getIpPort();
        this.timestamp = System.currentTimeMillis();
    }

    public MonDevice(String deviceName, String address) {
        this.deviceName = deviceName;
        this.address = address;
    }

    /**
     * Port, timestamp and rssi stay 0 here, and getName() can return null, for example when the
     * device name is not yet known.
     */
    public MonDevice(BluetoothDevice bluetoothDevice) {
        this.deviceName = bluetoothDevice.getName();
        this.address = bluetoothDevice.getAddress();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String pDeviceName) {
        this.deviceName = pDeviceName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String pIpAddress) {
        this.address = pIpAddress;
    }

    public int getIpPort() {
        return ipPort;
    }

    public void setIpPort(int pIpPort) {
        this.ipPort = pIpPort;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long pTimestamp) {
        this.timestamp = pTimestamp;
    }

    public int getRssi(){
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

}
