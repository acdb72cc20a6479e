/*
 * Discovery payload that names this device. It adds a name and its own uuid field, separate from
 * the inherited appUuid, and fills in the port and version fields from BaseUdpMessage.
 */
package com.valnolix.network.core;

public class UdpDeviceModel extends BaseUdpMessage {

    private String name;
    private String uuid;

    public UdpDeviceModel(String uuid, String name, int port, String version) {
        this.name = name;
        this.port = port;
        this.uuid = uuid;
        this.monbridgeVersion = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
