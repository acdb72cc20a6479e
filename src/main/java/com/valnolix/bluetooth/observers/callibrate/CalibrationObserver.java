/*
 * Receives each calibration flag that CalibrateObservable.setCalibrate stores and broadcasts.
 */
package com.valnolix.bluetooth.observers.callibrate;

import com.valnolix.bluetooth.observers.Observer;

public interface CalibrationObserver extends Observer {
    void updateCalibrationStatus(boolean boolVal);
}
