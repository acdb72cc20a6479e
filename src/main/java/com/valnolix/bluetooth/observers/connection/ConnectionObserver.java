package com.valnolix.bluetooth.observers.connection;

import com.valnolix.bluetooth.observers.Observer;

/**
 * Used to create observer classes for connection observable, implementing Observer pattern.
 *
 */

public interface ConnectionObserver extends Observer {
    /**
     * Status may be null if notified before any setStatus call.
     */
    void update(ConnectionStatus status);
}
