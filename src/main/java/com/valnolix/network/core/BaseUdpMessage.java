/*
 * Holds the fields of a discovery datagram that UdpBroadcaster serializes with Gson. Gson writes
 * each field under its own name, so the IP travels under the key "address".
 */
package com.valnolix.network.core;

public class BaseUdpMessage {

    protected String address;
    protected String appUuid;
    protected int port;
    protected long timestamp;
    protected String monbridgeVersion;

    public String getAppUuid() {
        return appUuid;
    }

    public void setAppUuid(String pAppUuid) {
        this.appUuid = pAppUuid;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int pPort) {
        this.port = pPort;
    }

    public String getIp() {
        return address;
    }

    public void setIp(String pIp) {
        this.address = pIp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Takes no argument and stamps the current wall-clock time in milliseconds.
     */
    public void setTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }
}
