package com.valnolix.bluetooth.observers;

/**
 * Used to create objects implementing Observer pattern.
 *
 */
public interface Observable {
    /**
     * Implementations shown ignore an observer that is already registered and notify in
     * registration order.
     */
    void addObserver(Observer o);

    void removeObserver(Observer o);

    void notifyObservers();
}
