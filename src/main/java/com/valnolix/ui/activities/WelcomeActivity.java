/*
 * First screen of the app. It shows the welcome fragment, opens a scanning dialog when device mode
 * is chosen, and when a device is picked it sets a Device mode on the bound BluetoothService,
 * starts that mode and waits for SERVICE_DISCOVERED before launching the dashboard. A 60-second
 * countdown retries the same device when it expires. A single Listeners instance acts as click,
 * mode-change, scanning, UI-observer and connecting listener, and shares the dialogs, timer and
 * last device among these roles. The service is bound in onResume and unbound in onPause. On
 * creation it also sets up crash reporting, checks for BLE support, stores the build version,
 * fixes portrait orientation on non-TV devices and requests Bluetooth and location permissions.
 */
package com.valnolix.ui.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.valnolix.R;
import com.valnolix.bluetooth.observers.connection.ConnectionStatus;
import com.valnolix.bluetooth.observers.ui.UiObserver;
import com.valnolix.bluetooth.strategy.Device;
import com.valnolix.network.model.MonDevice;
import com.valnolix.services.BluetoothService;
import com.valnolix.ui.callbacks.ModeEnum;
import com.valnolix.ui.callbacks.OnChangeModeListener;
import com.valnolix.ui.callbacks.OnConnectingListener;
import com.valnolix.ui.callbacks.OnScanningDialogListener;
import com.valnolix.ui.dialogs.ConnectionDialog;
import com.valnolix.ui.dialogs.ScanningDeviceDialog;
import com.valnolix.ui.items.AlarmItem;

import io.fabric.sdk.android.Fabric;

/**
 * WelcomeActivity - first page to add device. Handle listeners for interaction with {@link ScanningDeviceDialog}
 */
public class WelcomeActivity extends BaseActivity {
    /**
     * A 60,000 ms timeout; with the 1,000 ms step the timer ticks about 60 times, but only
     * onFinish acts.
     */
    private static final int CONNECTION_TIME_LIMIT = 60000;
    private static final int CONNECTION_STEP = 1000;
    private ServiceConnection connection;
    private BluetoothService bluetoothService;
    private Listeners observer;
    /**
     * True while the scanning dialog is open; saved in the bundle so a recreated activity does not
     * open a second one.
     */
    private boolean dialogStarted;
    private ScanningDeviceDialog deviceDialog;

    /**
     * Bundle key for dialogStarted.
     */
    private String KEY_DIALOG = "key";

    @Override

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // permitAll turns off StrictMode detection for this thread, so disk and network access on
        // the main thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        connection = new Connection();
        observer = new Listeners();
        if (savedInstanceState != null) {
            // Without a bundle, dialogStarted keeps its default of false.
            dialogStarted = savedInstanceState.getBoolean(KEY_DIALOG);
        }
        // Set up Crashlytics
        Fabric.with(this, new Crashlytics());
        // If BLE is missing, finish is called but onCreate still runs to the end.
        checkSupportBluetoothLowEnergy();
        checkBuildVersion();
        if (observer == null) {
            Log.d("null", "onCreate Activity");
        }
        // Passing the observer lets the welcome fragment's callbacks, such as a mode change, reach
        // Listeners.
        launcher.startWelcomeFragment(getFragmentManager(), observer);
        // The is_tv resource decides orientation: portrait is locked only when it is false.
        if (!this.getResources().getBoolean(R.bool.is_tv)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // All four permissions are requested together with request code 1, but only when coarse
        // location has not been granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }
        }
    }

    private void checkBuildVersion() {
        PackageInfo pInfo;
        // Stays null if the package lookup fails, and that null is what gets stored.
        String version = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sharedPreferencesHelper.setBuildVersion(version);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(KEY_DIALOG, dialogStarted);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Listeners.onClick does not check which view was clicked, so any click in this exit
        // dialog exits the app.
        launcher.startExitDialog(getFragmentManager(), observer);
    }

    /**
     * Check whether this device support BluetoothLowEnergy
     */
    private void checkSupportBluetoothLowEnergy() {
        boolean supportBLE = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!supportBLE) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent service = new Intent(this, BluetoothService.class);
        // Paired with unbindService in onPause.
        bindService(service, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(connection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any mode started from this screen and cancels a pending connection timer.
        observer.onClose();
    }

    private class Listeners implements View.OnClickListener, OnChangeModeListener, OnScanningDialogListener,
            UiObserver, OnConnectingListener {
        /**
         * Shared between onDeviceClick, updateStatus and the timer's onFinish.
         */
        private ConnectionDialog progressDialog;
        private ConnectionTimer countDownTimer;
        /**
         * Remembered so a timeout can retry the same device.
         */
        private MonDevice lastMonDevice;

        @Override
        public void onClick(final View v) {
            // Any click handled here exits the application and closes the activity.
            application.exitFromApp();
            finish();
        }

        @Override
        public void onModeChange(final ModeEnum mode) {
            switch (mode) {
                case DEVICE:
                    startScanning();
                    break;
                default:
                    break;
            }

        }

        private void startScanning() {
            // Prevents a second scanning dialog from opening on a repeated mode change or after
            // recreation.
            if (!dialogStarted) {
                deviceDialog = launcher.startScanningDialog(getFragmentManager(), this);
                dialogStarted = true;
            }
        }

        @Override
        public void onDeviceClick(final MonDevice monDevice) {
            lastMonDevice = monDevice;
            // The scanning dialog is dismissed below, so the flag is cleared here.
            dialogStarted = false;
            bluetoothService.setMode(new Device(getApplicationContext(), monDevice.getAddress()));
            bluetoothService.startMode();
            // Attached after startMode so that this object receives the status updates, including
            // SERVICE_DISCOVERED.
            application.getCurrentMode().getUiObservable().addObserver(this);
            // Allowing state loss avoids an exception if the activity state has already been
            // saved.
            deviceDialog.dismissAllowingStateLoss();
            progressDialog = launcher.startConnectionDialog(getFragmentManager(), monDevice.getAddress(), this);
            // A new timer is created on every click and on every retry. If SERVICE_DISCOVERED
            // never arrives, a retry fires every 60 s until the status arrives or onClose cancels
            // the timer.
            countDownTimer = new ConnectionTimer(CONNECTION_TIME_LIMIT, CONNECTION_STEP);
            countDownTimer.start();

        }

        @Override
        public void onCancel() {
            // Clears the flag so the scanning dialog can be opened again.
            dialogStarted = false;
            deviceDialog.dismissAllowingStateLoss();
        }

        @Override
        public void updateName(final String name) {
        }

        @Override
        public void updateBatteryLevel(final float battery) {

        }

        @Override
        public void updateSignalLevel(final int signal) {

        }

        @Override
        public void updateActivityLevel(final int activityLevel) {

        }

        @Override
        public void updateDoubleActivityLevel(final double activityLevel) {

        }

        @Override
        public void updateAlarm(AlarmItem alarmItem) {

        }

        @Override
        public void updateStatus(final ConnectionStatus connectionStatus) {

            // Only SERVICE_DISCOVERED is acted on. The timer is cancelled first so no retry fires
            // after the dashboard starts, and the observer is removed so later statuses are
            // ignored.
            if (connectionStatus == ConnectionStatus.SERVICE_DISCOVERED) {
                countDownTimer.cancel();
                launcher.startDashboardActivity(WelcomeActivity.this);
                progressDialog.dismiss();
                application.getCurrentMode().getUiObservable().removeObserver(this);
            }

        }

        @Override
        public void updateAwakeDetected(final boolean isAwake) {

        }

        @Override
        public void updateBabyPosition(final boolean isBack) {

        }

        @Override
        public void updateMoveDetected(final boolean isMoving) {

        }

        @Override
        public void updateBreath(final double breath) {

        }

        @Override
        public void onClose() {
            // Null when the activity finished in onCreate, before onResume bound the service.
            if (bluetoothService != null) {
                bluetoothService.stopCurrentMode();
            }
            // Null when no device has been clicked yet.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }

        /**
         * Counts down CONNECTION_TIME_LIMIT; onTick does nothing.
         */
        private class ConnectionTimer extends CountDownTimer {

            public ConnectionTimer(final long millisInFuture, final long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }

            @Override
            public void onTick(final long millisUntilFinished) {

            }

            //on timeout, stop the current mode and retry connecting to the last device
            @Override
            public void onFinish() {
                // The try block keeps any exception, such as a null bluetoothService, from
                // escaping the timer callback; it is printed instead.
                try {
                    progressDialog.dismiss();
                    bluetoothService.stopCurrentMode();
                    Toast.makeText(WelcomeActivity.this, R.string.status_not_connect, Toast.LENGTH_SHORT).show();
                    // Retries through the same path as a click, which creates a new Device mode,
                    // progress dialog and timer.
                    onDeviceClick(lastMonDevice);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

    private class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(final ComponentName component, final IBinder service) {
            BluetoothService.BluetoothBinder binder = (BluetoothService.BluetoothBinder) service;
            // The reference is valid only while the service is bound.
            bluetoothService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName component) {
            // Android calls this only on unexpected loss, not on unbindService, so the reference
            // is not cleared when onPause unbinds.
            bluetoothService = null;
        }
    }
}
