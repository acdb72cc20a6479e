/*
 * Runs a 10 s calibration window as an Android CountDownTimer that ticks every second while it
 * listens to connection status and accelerometer samples. Each sample records its arrival time,
 * and each tick checks that samples keep coming. A gap over 1000 ms, the fourth tick with no
 * sample yet, or a disconnect cancels the calibration. If the window ends uncancelled, the
 * calibration observable reports success to the observer passed in, while cancelling reports
 * failure. Both paths detach the timer from the connection and accelerometer observables.
 */
package com.valnolix.bluetooth.state;

import android.os.CountDownTimer;

import com.valnolix.bluetooth.observers.accelerometer.AccelerometerObservable;
import com.valnolix.bluetooth.observers.accelerometer.AccelerometerObserver;
import com.valnolix.bluetooth.observers.callibrate.CalibrateObservable;
import com.valnolix.bluetooth.observers.callibrate.CalibrationObserver;
import com.valnolix.bluetooth.observers.connection.ConnectionObservable;
import com.valnolix.bluetooth.observers.connection.ConnectionObserver;
import com.valnolix.bluetooth.observers.connection.ConnectionStatus;
import com.valnolix.bluetooth.strategy.Mode;

public class StartCalibrate extends ModeState {
    private static final int CALIBRATION_TIME = 10000;

    private static final int CALIBRATION = 1000;
    private static final int CALIBRATION_STEP = 1000;

    /**
     * Ticks seen before the first sample; only read while no sample has arrived.
     */
    private int count;
    /**
     * Zero means no sample yet; each accelerometer update overwrites it with the current
     * wall-clock time.
     */
    private long calibrationTimeStamp;
    private CalibrationLogic calibrationLogic;
    /**
     * Set by cancelCalibrate; onFinish reports success only while it is false.
     */
    private boolean calibrationCancel;
    private CalibrateObservable calibrateObservable;
    private ConnectionObservable connectionObservable;
    private AccelerometerObservable accelerometerObservable;
    private CalibrationObserver calibrationObserver;

    /**
     * @param mode
     * @param observer notifiable observer for calibration start
     */
    public StartCalibrate(Mode mode, CalibrationObserver observer) {
        super(mode);

        this.calibrationObserver = observer;
        calibrateObservable = new CalibrateObservable();
        connectionObservable = mode.getConnectionObservable();
        accelerometerObservable = mode.getAccelerometerObservable();
        calibrationLogic = new CalibrationLogic(CALIBRATION_TIME, CALIBRATION_STEP);
        // Listening starts here at construction, before performState starts the timer, so samples
        // arriving early already set the timestamp.
        connectionObservable.addObserver(calibrationLogic);
        accelerometerObservable.addObserver(calibrationLogic);
        calibrateObservable.addObserver(calibrationObserver);

    }

    @Override
    public void performState() {
        count = 0;
        calibrationTimeStamp = 0;
        calibrationLogic.start();
    }

    /**
     * Confirm the connection with the CountDownTimer.
     * Confirm the calibration successful its observation continuously.
     *
     */
    private class CalibrationLogic extends CountDownTimer implements ConnectionObserver, AccelerometerObserver {
        /**
         * @param millisInFuture    msec to finish the calibration.
         * @param countDownInterval msec for each interval.
         */
        public CalibrationLogic(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long l) {
            final long nowTime = System.currentTimeMillis();

            // Once a sample has arrived, a gap of more than 1000 ms cancels: a sample at t=5000
            // and a tick at t=6200 give 1200 > 1000.
            if(calibrationTimeStamp != 0) {
                if (nowTime - calibrationTimeStamp > 1000) {
                    if (calibrationTimeStamp == 0) {
                        calibrationTimeStamp = nowTime;
                    } else if (nowTime - calibrationTimeStamp > 1000) {
                        cancelCalibrate();
                    }
                    if (calibrationTimeStamp == 0) {
                        calibrationTimeStamp = nowTime;
                    } else if (nowTime - calibrationTimeStamp > 1000) {
                        cancelCalibrate();
                    }
                }
            } else if (count > 2){
                cancelCalibrate();
            } else {
                count++;
            }

        }

        @Override
        public void onFinish() {
            // The flag keeps a cancelled calibration from also reporting success.
            if (!calibrationCancel) {
                calibrateObservable.setCalibrate(true);
                connectionObservable.removeObserver(calibrationLogic);
                accelerometerObservable.removeObserver(calibrationLogic);
            }
        }

        /**
         * If cancel the calibration, cancel the countdowntimer.
         */
        private void cancelCalibrate() {
            calibrationCancel = true;
            calibrateObservable.setCalibrate(false);
            calibrationLogic.cancel();
            connectionObservable.removeObserver(calibrationLogic);
            accelerometerObservable.removeObserver(calibrationLogic);
            calibrateObservable.removeObserver(calibrationObserver);
        }

        @Override
        public void update(double bx, double by, double bz) {
            calibrationTimeStamp = System.currentTimeMillis();
        }

        @Override
        public void update(ConnectionStatus status) {
            if (status == ConnectionStatus.DISCONNECTED) {
                cancelCalibrate();
            }
        }
    }
}
