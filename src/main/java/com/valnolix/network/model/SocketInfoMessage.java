/*
 * Carries a device name, IP address and port as a plain value object. MonDevice reads it field by
 * field, and toString renders it as JSON.
 */
package com.valnolix.network.model;

import com.google.gson.Gson;

public class SocketInfoMessage {

    private String deviceName;
    private String ipAddress;
    private int ipPort;

    public SocketInfoMessage(String pDeviceName, String pIpAddress, int pIpPort) {
        this.deviceName = pDeviceName;
        this.ipAddress = pIpAddress;
        this.ipPort = pIpPort;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String pDeviceName) {
        this.deviceName = pDeviceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String pIpAddress) {
        this.ipAddress = pIpAddress;
    }

    public int getIpPort() {
        return ipPort;
    }

    public void setIpPort(int pIpPort) {
        this.ipPort = pIpPort;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
