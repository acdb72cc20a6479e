/*
 * Connection states that ConnectionObservable and UiObservable pass on to their observers.
 */
package com.valnolix.bluetooth.observers.connection;

public enum ConnectionStatus {
    CONNECTED, DISCONNECTED, RECONNECT, SERVICE_DISCOVERED, CALIBRATED,
    CONNECTED_HOTSPOT, CONNECT_WIFI, DISCONNECT_WIFI, WAITING_HOTSPOT, WAITING_LOCAL_WIFI
}
