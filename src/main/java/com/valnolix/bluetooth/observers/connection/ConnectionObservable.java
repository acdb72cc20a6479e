package com.valnolix.bluetooth.observers.connection;

import com.valnolix.bluetooth.observers.Observable;
import com.valnolix.bluetooth.observers.Observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Used to create objects implementing Observable pattern to notify observers about connection state.
 *
 */

public class ConnectionObservable implements Observable {

    private List<ConnectionObserver> observers;
    /**
     * Null until the first setStatus, so getStatus and update may deliver null.
     */
    private ConnectionStatus status;

    public ConnectionObservable() {
        observers = new CopyOnWriteArrayList<>();
    }

    @Override
    public void addObserver(final Observer o) {
        if (!observers.contains(o)) {
            // Duplicates are ignored; a non-ConnectionObserver argument throws ClassCastException.
            observers.add((ConnectionObserver) o);
        }
    }

    @Override
    public void removeObserver(final Observer o) {
        int i = observers.indexOf(o);
        if (i != -1) {
            observers.remove(i);
        }
    }

    @Override
    public void notifyObservers() {
        // Iterates a snapshot, so observers may register or unregister inside update.
        for (ConnectionObserver observer : observers) {
            observer.update(status);
        }
    }

    /**
     * Called to notify observers about connection state.
     *
     * @param status connection state
     */
    public void setStatus(final ConnectionStatus status) {
        this.status = status;
        notifyObservers();
    }

    public ConnectionStatus getStatus() {
        return status;
    }
}
