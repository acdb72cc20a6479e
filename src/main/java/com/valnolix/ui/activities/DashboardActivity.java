/*
 * Dashboard screen that binds to BluetoothService while it is resumed, attaches an observer to the
 * current mode's UI observable, and passes battery, signal, activity, status and detection updates
 * on to fragments through a second observable of its own. The latest readings are also kept in
 * public static fields so other code can read them without an instance. On pause it detaches the
 * observer, asks the service to run in the foreground and unbinds. On resume it binds again, and
 * the connection callback stops foreground mode. Activity samples fill a 50-slot ring buffer that
 * feeds a running average. A reconnect status records the seconds since the last sample as the
 * proximity time.
 */
package com.valnolix.ui.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.valnolix.R;
import com.valnolix.bluetooth.observers.connection.ConnectionStatus;
import com.valnolix.bluetooth.observers.ui.UiObservable;
import com.valnolix.bluetooth.observers.ui.UiObserver;
import com.valnolix.bluetooth.strategy.Device;
import com.valnolix.services.BluetoothService;
import com.valnolix.ui.dialogs.ExitDialog;
import com.valnolix.ui.fragments.DashboardFragment;
import com.valnolix.ui.items.AlarmItem;

/**
 * DashboardActivity - Listen notifications from {@link BluetoothService}
 */
public class DashboardActivity extends BaseActivity {

    private static final String KEY_EXIT = "exit";
    /**
     * Capacity of the activity ring buffer and the divisor of the average, so the average always
     * spans 50 slots.
     */
    private static final int ARRAY_SIZE = 50;
    /**
     * Created in onCreate; fragments subscribe through addFragmentObserver and receive everything
     * SensorUiObserver forwards.
     */
    private UiObservable fragmentObservable;
    /**
     * The current mode's observable, assigned only in onServiceConnected, so it is null until the
     * service first connects.
     */
    private UiObservable uiObservable;
    private UiObserver updateBabyObserver;
    /**
     * Connection with services
     */
    private ServiceConnection connection;
    private BluetoothService bluetoothService;
    private BluetoothAdapter bluetoothAdapter;
    private int[] activities;
    /**
     * Next slot of activities to write; wraps back to 0 after slot 49.
     */
    private int index;
    private ExitDialog exitDialog;
    /**
     * True while the exit dialog is showing; saved in the bundle so onResume reopens the dialog
     * after the activity is recreated.
     */
    private boolean isExiting;
    /**
     * Wall-clock milliseconds of the last activity sample; 0 means no sample has arrived since
     * this instance was created.
     */
    private long lastUpdate;
    /**
     * Static, so every instance writes the same values and they outlive the activity.
     */
    public static int signal;
    public static float battery;
    public static float averageActivity;
    public static float numberOfSecondsProximity;
    public static long maximumNumberOfMinutesSoundPlayed;
    public static long delayInNumberOfSecondsAlert;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first launch the bundle is null and isExiting keeps its default of false.
        if (savedInstanceState != null) {
            isExiting = savedInstanceState.getBoolean(KEY_EXIT, false);
        }
        setContentView(R.layout.activity_main);
        // Runs before the receiver is registered and before any mode or observer setup, so a
        // process exit here happens before any of that work.
        serviceBeingKilled();
        // Paired with unregisterReceiver in onDestroy; the two calls must stay matched.
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        bluetoothAdapter = application.getBluetoothAdapter();
        connection = new Connection();
        updateBabyObserver = new SensorUiObserver();
        fragmentObservable = new UiObservable();
        // The cast requires the current mode to be a Device; any other mode type throws a
        // ClassCastException.
        Device device = (Device) application.getCurrentMode();
        // Applies the stored LED preference to the device each time the activity is created.
        if (sharedPreferencesHelper.isLED()) {
            device.LEDOn();
        } else {
            device.LEDOff();
        }
        // A new buffer starts all zeros, so the average counts empty slots as zero until 50
        // samples have arrived.
        activities = new int[ARRAY_SIZE];
        index = 0;
        // Loads the stored settings into the shared static fields; reconnection can later
        // overwrite the proximity value.
        numberOfSecondsProximity = sharedPreferencesHelper.getProximitySecond();
        maximumNumberOfMinutesSoundPlayed = sharedPreferencesHelper.getMaxMinutesAlert();
        delayInNumberOfSecondsAlert = sharedPreferencesHelper.getDelayBetweenAlerts();
    }

    //exits the process when the individual shared preferences are gone
    private void serviceBeingKilled() {
        if (sharedPreferencesHelper.getIndividualSharedPreferences() == null) {
            System.exit(0);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity reopens the exit dialog from onResume.
        outState.putBoolean(KEY_EXIT, isExiting);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent service = new Intent(this, BluetoothService.class);
        // Binds on every resume to match the unbind in onPause; onServiceConnected arrives later,
        // so bluetoothService and uiObservable may still be null right after this call.
        bindService(service, connection, BIND_AUTO_CREATE);
        // Starts the dashboard fragment on every resume, before the exit dialog is reopened.
        dashboard();
        if (isExiting) {
            exitDialog();
        }
    }

    //back press start dialogExit or Fragment of Dashboard
    @Override
    public void onBackPressed() {
        // When another fragment is showing, back returns to the dashboard; only from the dashboard
        // itself does back open the exit dialog.
        if (getFragmentManager().findFragmentByTag(DashboardFragment.TAG) == null) {
            dashboard();
        } else {
            exitDialog();
        }
    }

    private void dashboard() {
        launcher.startDashboardFragment(getFragmentManager());
    }

    public void exitDialog() {
        // The reference is kept so the "no" button can dismiss the dialog; the flag lets a
        // recreated activity show it again.
        exitDialog = launcher.startExitDialog(getFragmentManager(), new ClickListener());
        isExiting = true;
    }

    @Override
    protected void onPause() {
        // bluetoothService and uiObservable are both assigned in onServiceConnected, so a non-null
        // service means the observer was attached there.
        if (bluetoothService != null) {
            // The service runs in the foreground while the dashboard is not visible;
            // onServiceConnected reverses this with foregroundStop.
            bluetoothService.foregroundStart();
            uiObservable.removeObserver(updateBabyObserver);
        }
        // Unbinds on every pause to match the bind in onResume.
        unbindService(connection);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bluetoothReceiver);
    }

    /**
     * Fragments register here to receive the values passed on from the mode's observable.
     */
    public void addFragmentObserver(final UiObserver observer) {
        fragmentObservable.addObserver(observer);
    }

    public void removeFragmentObserver(final UiObserver observer) {
        fragmentObservable.removeObserver(observer);
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the state extra is missing, ERROR is returned, which falls to the default
                // branch and is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    switch (state) {
                        //when bluetooth is turning off, restart the mode and enable it again
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            if (!bluetoothAdapter.isEnabled()) {
                                application.getCurrentMode().onRestart();
                                bluetoothAdapter.enable();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // The ids belong to the exit dialog's buttons: "yes" logs out and finishes, "no"
            // closes the dialog. Both clear isExiting so onResume does not reopen it.
            switch (v.getId()) {
                case R.id.dialog_exit_bt_yes:
                    logout();
                    isExiting = false;
                    break;
                case R.id.dialog_exit_bt_no:
                    exitDialog.dismiss();
                    isExiting = false;
                    break;
                default:
                    break;
            }
        }
    }

    public void reconnection() {
        Log.i("Reconnect", "reconnect");
        // The lastUpdate check matters because a zero timestamp would turn the current epoch
        // milliseconds into an elapsed time of decades.
        if (sharedPreferencesHelper.getProximity() && lastUpdate != 0) {
            // Seconds since the last activity sample, e.g. a sample 4500 ms ago gives 4.5. The
            // result is stored only when proximity is enabled and a sample has arrived.
            numberOfSecondsProximity = (float) (System.currentTimeMillis() - lastUpdate) / 1000;
            sharedPreferencesHelper.setProximitySecond(numberOfSecondsProximity);
        }
    }

    private void logout() {
        // Stops the running mode through the service and flags the application to restart BLE
        // before the dashboard closes.
        bluetoothService.stopCurrentMode();
        application.setRestartBLE(true);
        finish();
    }

    /**
     * Attached to the mode's UI observable while the service is bound. Each handled callback
     * stores the value, in a static field where one exists, and forwards it to fragmentObservable.
     * Name, double activity, alarm and breath updates have empty bodies and are not passed on.
     */
    private class SensorUiObserver implements UiObserver {

        /**
         * Sums all 50 slots and divides by 50, e.g. 49 samples of 10 give 490 / 50 = 9.8. Empty
         * slots count as zero until the buffer first fills.
         */
        private void updateAverageActivity(final int[] activities) {
            // Reset first because the static field keeps the previous result between calls.
            averageActivity = 0;
            for (int i = 0; i < activities.length; i++) {
                averageActivity += activities[i];
            }
            averageActivity /= activities.length;
        }

        @Override
        public void updateName(final String name) {

        }

        @Override
        public void updateBatteryLevel(final float battery) {
            DashboardActivity.battery = battery;
            fragmentObservable.setBatteryLevel(battery);
        }

        @Override
        public void updateSignalLevel(final int signal) {
            DashboardActivity.signal = signal;
            fragmentObservable.setSignalLevel(signal);
        }

        @Override
        public void updateActivityLevel(final int activityLevel) {
            //cycles through the array, overwriting the oldest values
            if (ARRAY_SIZE <= index) {
                // Wraps the write position: after 50 samples index is 50, so the 51st sample
                // overwrites slot 0, the oldest.
                index = 0;
            }
            activities[index] = activityLevel;
            index++;
            // Recomputed over all 50 slots on every sample.
            updateAverageActivity(activities);
            fragmentObservable.setActivityLevel(activityLevel);
            // Timestamp that reconnection uses to work out the seconds since the last sample.
            lastUpdate = System.currentTimeMillis();
        }

        @Override
        public void updateDoubleActivityLevel(final double activityLevel) {

        }

        @Override
        public void updateAlarm(final AlarmItem alarmItem) {

        }

        @Override
        public void updateStatus(final ConnectionStatus connectionStatus) {
            // Every status is forwarded first; only RECONNECT also records the proximity seconds.
            fragmentObservable.setConnectionStatus(connectionStatus);
            switch (connectionStatus) {
                case RECONNECT:
                    Log.d("Reconnect", "updateStatus");
                    reconnection();
            }
        }

        @Override
        public void updateAwakeDetected(final boolean isAwake) {
            fragmentObservable.setAwakeDetected(isAwake);
        }

        @Override
        public void updateBabyPosition(final boolean isBack) {
            fragmentObservable.setBabyBack(isBack);
        }

        @Override
        public void updateMoveDetected(final boolean isMoving) {
            fragmentObservable.setMoveDetected(isMoving);
        }

        @Override
        public void updateBreath(final double breath) {
        }
    }

    private class Connection implements ServiceConnection {

        @Override
        public void onServiceConnected(final ComponentName component, final IBinder service) {
            // The cast requires the binder returned by BluetoothService to be its BluetoothBinder.
            BluetoothService.BluetoothBinder binder = (BluetoothService.BluetoothBinder) service;
            bluetoothService = binder.getService();
            // The dashboard is visible again, so foreground mode is dropped; onPause turns it back
            // on.
            bluetoothService.foregroundStop();
            uiObservable = application.getCurrentMode().getUiObservable();
            // The observer attached here is removed in onPause, so it receives updates only while
            // the activity is resumed and bound.
            uiObservable.addObserver(updateBabyObserver);
            // Pushes the current status to fragments right away instead of waiting for the next
            // change; a RECONNECT already in progress also triggers the proximity measurement.
            ConnectionStatus status = application.getCurrentMode().getConnectionObservable().getStatus();
            fragmentObservable.setConnectionStatus(status);
            switch (status) {
                case RECONNECT:
                    reconnection();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName component) {
            // Android calls this only when the service is lost unexpectedly, not when
            // unbindService is called.
            bluetoothService = null;
        }

    }
}
