package com.valnolix.bluetooth.observers;

/**
 * Used to create objects implementing Observer pattern.
 *
 */
public interface Observer {
}
