/*
 * Holds app-wide state that the rest of the program shares through a single Application object:
 * the Bluetooth adapter, a preferences helper, a launcher, the current Mode, the ServerManager and
 * two flags. onCreate registers Crashlytics and starts BluetoothService before it builds the other
 * fields. Other code reaches this state by casting the application context, as WifiStateReceiver
 * does. The Mode and the ServerManager stay null until a caller sets them, so anything that reads
 * them must check for null.
 */
package com.valnolix.core;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.valnolix.bluetooth.strategy.Mode;
import com.valnolix.network.ServerManager;
import com.valnolix.services.BluetoothService;
import com.valnolix.ui.Launcher;
import com.valnolix.utils.SharedPreferencesHelper;

import io.fabric.sdk.android.Fabric;

public class BluetoothApplication extends Application {

    private Launcher launcher;
    private Mode currentMode;
    private boolean closeCalibrationFlag;
    private SharedPreferencesHelper sharedPreferencesHelper;
    private BluetoothAdapter bluetoothAdapter;
    private ServerManager serverManager;
    private boolean restartBLE;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Starts the service as soon as the process is created; exitFromApp is the only shown path
        // that stops it again.
        startBluetoothService();

        launcher = new Launcher();
        sharedPreferencesHelper = new SharedPreferencesHelper(this);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, so getBluetoothAdapter can hand
        // back null.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Defaults to true, so isRestartBLE reports a restart request until some caller clears it.
        restartBLE = true;
    }

    private void startBluetoothService() {
        Intent intent = new Intent(this, BluetoothService.class);
        startService(intent);
    }

    private void stopBluetoothService() {
        Intent intent = new Intent(this, BluetoothService.class);
        stopService(intent);
    }

    /**
     * Only stops BluetoothService; the TCP server and the other fields are left as they are.
     */
    public void exitFromApp() {
        stopBluetoothService();
    }

    public Launcher getLauncher() {
        return launcher;
    }

    public SharedPreferencesHelper getSharedPreferencesHelper() {
        return sharedPreferencesHelper;
    }

    public Mode getCurrentMode() {
        return currentMode;
    }

    public void setMode(Mode newMode) {
        this.currentMode = newMode;
    }

    public boolean isCloseCalibrationFlag() {
        return closeCalibrationFlag;
    }

    public void setCloseCalibrationFlag(boolean closeCalibrationFlag) {
        this.closeCalibrationFlag = closeCalibrationFlag;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public boolean isRestartBLE() {
        return restartBLE;
    }

    public void setRestartBLE(boolean restartBLE) {
        this.restartBLE = restartBLE;
    }
}
