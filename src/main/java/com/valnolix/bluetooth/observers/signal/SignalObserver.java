/*
 * Receives each RSSI value that SignalObservable.setRssi stores and broadcasts.
 */
package com.valnolix.bluetooth.observers.signal;

import com.valnolix.bluetooth.observers.Observer;

public interface SignalObserver extends Observer {
    void update(int rssi);
}
