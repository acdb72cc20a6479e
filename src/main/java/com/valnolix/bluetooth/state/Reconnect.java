/*
 * Retries a lost connection on a timer until service discovery or a disconnect ends it.
 * performState marks the UI as reconnecting, attaches an observer to the connection observable and
 * starts a fixed-rate reconnect task. Each run asks the GATT manager to reconnect while this
 * object is still the mode's current state or the application's close-calibration flag is set. It
 * also posts a notification when the UI observable is empty. The observer stops the timer on
 * either status and detaches itself; on service discovery it also reports a successful calibration
 * to the mode.
 */
package com.valnolix.bluetooth.state;

import android.util.Log;

import com.valnolix.bluetooth.GattManager;
import com.valnolix.bluetooth.observers.connection.ConnectionObservable;
import com.valnolix.bluetooth.observers.connection.ConnectionObserver;
import com.valnolix.bluetooth.observers.connection.ConnectionStatus;
import com.valnolix.bluetooth.observers.ui.UiObservable;
import com.valnolix.bluetooth.strategy.Mode;
import com.valnolix.ui.notifications.ReconnectionNotification;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * After the connection break off, it is the class which tries reconnection automatically.
 *
 */
public class Reconnect extends ModeState {

    /** Reconnection process step **/
    private static final int RECONNECT_STEP = 50;
    /** Delay to reconnection process **/
    private static final int RECONNECT_DELAY = 10;

    private Observers observer;
    private ReconnectionNotification reconnectionNotification;
    private GattManager gattManager;
    private ScheduledExecutorService executorService;
    /**
     * Null until performState runs; stopCommand shuts the executor down only once this is set.
     */
    private ScheduledFuture scheduledFuture;
    private UiObservable uiObservable;
    private ConnectionObservable connectionObservable;

    public Reconnect(Mode mode, GattManager gattManager) {
        super(mode);

        this.gattManager = gattManager;
        executorService = Executors.newSingleThreadScheduledExecutor();
        connectionObservable = mode.getConnectionObservable();
        observer = new Observers();
        reconnectionNotification = new ReconnectionNotification(mode.getApplication());
        uiObservable = mode.getUiObservable();
    }

    @Override
    public void performState() {
        device.getUiObservable().setConnectionStatus(ConnectionStatus.RECONNECT);
        connectionObservable.addObserver(observer);
        // The unit is seconds, so with a delay of 10 and a step of 50 the runs happen at 10 s, 60
        // s, 110 s and so on after performState.
        scheduledFuture = executorService.scheduleAtFixedRate(new ReconnectCommand(), RECONNECT_DELAY, RECONNECT_STEP, TimeUnit.SECONDS);
    }

    /**
     * Called by the observer and by Device.onStop. The notification is cancelled even if the timer
     * never started, and shutdownNow leaves the executor unusable, so each instance times only
     * once and Device builds a new Reconnect on each restart.
     */
    public void stopCommand() {
        Log.d("ReconnectionCommand", "stop");
        reconnectionNotification.cancelNotification();

        if (scheduledFuture != null && executorService != null) {
            executorService.shutdownNow();
            scheduledFuture.cancel(true);
        }
    }


    /**
     * Process to reconnection
     *
     */
    private class ReconnectCommand implements Runnable {

        @Override
        public void run() {

            // The check reads the mode's current state, so once another state replaces this one,
            // runs stop reconnecting unless the application flag is set.
            if (device.getModeState() instanceof Reconnect || device.getApplication().isCloseCalibrationFlag()) {
                gattManager.reconnect();

                if (uiObservable.isEmpty()) {
                    reconnectionNotification.doNotification();
                }
            }
        }
    }

    /**
     * Observe connection and calibrate process
     */
    private class Observers implements ConnectionObserver {

        @Override
        public void update(ConnectionStatus status) {
            if (status == ConnectionStatus.SERVICE_DISCOVERED) {
                stopCommand();
                // Device reacts by installing a Calibrate state, which replaces this one as the
                // mode's current state.
                device.onCalibrateFinish(true);
                uiObservable.setConnectionStatus(ConnectionStatus.SERVICE_DISCOVERED);
                connectionObservable.removeObserver(observer);
            }
            // A disconnect stops retries and detaches this observer.
            if (status == ConnectionStatus.DISCONNECTED) {
                Log.d("ReconnectionCommand", "disconnected");
                stopCommand();
                connectionObservable.removeObserver(observer);
            }
        }
    }
}
