/*
 * Schedules two one-shot tasks on its own single-thread scheduler when performed: an algorithm
 * task after 5 s, skipped when the constructor flag says the algorithm already started, and an
 * event task after 15 s. The executor is shut down right after scheduling. That lets the queued
 * tasks finish, but any later schedule call on it is rejected, so performState may run only once
 * per instance.
 */
package com.valnolix.bluetooth.state;

import com.valnolix.bluetooth.strategy.Mode;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Calibrate extends ModeState {
    /** Delay before the algorithm command runs, in milliseconds **/
    private static final long ALGORITHM_DELAY = 5000;
    /** Delay before the event command runs, in milliseconds **/
    private static final long EVENT_DELAY = 15000;

    /**
     * Device passes its own flag before setting it true, so only the first successful calibration
     * after onStart schedules the algorithm task.
     */
    private boolean algorithmStarted;
    private Runnable accelerometerCommand;
    private Runnable algorithmDelayCommand;
    private ScheduledExecutorService executorService;
    private Mode device;

    public Calibrate(Mode mode, Runnable selfUpdateCommand, boolean algorithmStarted) {
        super(mode);

        this.accelerometerCommand = selfUpdateCommand;
        algorithmDelayCommand = new AlgorithmDelayCommand();
        executorService = Executors.newSingleThreadScheduledExecutor();
        this.device = mode;
        this.algorithmStarted = algorithmStarted;
    }

    @Override
    public void performState() {
        if (!algorithmStarted) {
            // Execute algorithm
            executorService.schedule(algorithmDelayCommand, ALGORITHM_DELAY, TimeUnit.MILLISECONDS);
        }

        // Execute Event
        executorService.schedule(new EventDelayCommand(), EVENT_DELAY, TimeUnit.MILLISECONDS);
        // Scheduled commands still run; the thread ends after the last one.
        executorService.shutdown();
    }

    private class AlgorithmDelayCommand implements Runnable {

        @Override
        public void run() {
        }
    }

    private class EventDelayCommand implements Runnable {

        @Override
        public void run() {
        }
    }
}
