/*
 * The only mode value, DEVICE, is passed to OnChangeModeListener on mode changes.
 */
package com.valnolix.ui.callbacks;

public enum ModeEnum {
    DEVICE
}
