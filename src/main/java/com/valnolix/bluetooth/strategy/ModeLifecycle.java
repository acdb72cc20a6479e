/*
 * Lifecycle callbacks for a mode; Mode resets its calibration flags in them, and Device switches
 * its ModeState from them.
 */
package com.valnolix.bluetooth.strategy;

import com.valnolix.bluetooth.observers.callibrate.CalibrationObserver;

public interface ModeLifecycle {

    void onStart();

    void onStop();

    void onCalibrate(CalibrationObserver observer, boolean firstCalibrate);

    void onCalibrateFinish(boolean result);

    void onRestart();

}
