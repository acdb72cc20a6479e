package com.valnolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import com.valnolix.core.BluetoothApplication;
import com.valnolix.network.util.NetworkUtil;
import com.valnolix.services.BluetoothService;
import com.valnolix.ui.activities.DashboardActivity;
import com.valnolix.ui.activities.WelcomeActivity;
import com.valnolix.ui.dialogs.ScanningDeviceDialog;
import com.valnolix.utils.SharedPreferencesEntity;

import java.net.InetAddress;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The way a user runs the app: the launcher activity, the scan, choosing the sensor and the
 * dashboard that opens. The phone's WiFi is on loopback, so the relay reaches no other address.
 */
abstract class AppFlow {

    static final String ADDRESS = "00:11:22:33:AA:BB";
    static final String NAME = SharedPreferencesEntity.DEFAULT_DEVICE_NAME + " 01";

    BluetoothApplication app;
    BluetoothService service;
    WifiManager wifi;
    ActivityController<WelcomeActivity> welcome;
    ActivityController<DashboardActivity> dashboard;
    SensorStandIn sensor;

    void startWelcome() {
        service = Host.phone();
        app = (BluetoothApplication) RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = NetworkUtil.ipToInt("127.0.0.1");
        dhcp.netmask = NetworkUtil.ipToInt("255.255.255.255");
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The permission request the welcome screen started is the phone's to answer.
        shadowOf(welcome.get()).getNextStartedActivity();
        // Past the adapter's off-and-on cycle after start.
        Host.idle(6000);
        sensor = new SensorStandIn(app.getBluetoothAdapter(), ADDRESS, NAME);
    }

    /** Stops what the test left running, so no relay of it announces itself to the next test. */
    @After
    public void stopMode() throws InterruptedException {
        if (app != null && app.getCurrentMode() != null) {
            service.stopCurrentMode();
            Host.idle(0);
            Thread.sleep(200);
        }
    }

    ScanCallback openScan() {
        welcome.get().findViewById(R.id.welcome_bt_connect).performClick();
        Host.idle(0);
        return scanner().iterator().next();
    }

    static Set<ScanCallback> scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    <T extends DialogFragment> T dialog(Class<T> type) {
        return dialog(welcome.get(), type);
    }

    static <T extends DialogFragment> T dialog(Activity activity, Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    <T extends View> T view(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    void choose(ListView devices, int position) {
        devices.performItemClick(devices.getAdapter().getView(position, null, devices), position, position);
        Host.idle(100);
    }

    /** Scans, chooses the sensor, and lets its first reading bring the first battery read. */
    void connect() {
        sensor.advertise(openScan(), -60);
        Host.idle(0);
        choose(view(dialog(ScanningDeviceDialog.class), R.id.dialog_scanning_devices_lv_devices), 0);
        sensor.notifyReading(1, 2, 3);
        Host.idle(0);
    }

    /** Android's activity manager starts the activity the welcome screen asked for, on top of it. */
    void openDashboard() {
        Intent intent = shadowOf(welcome.get()).getNextStartedActivity();
        welcome.pause().stop();
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup();
        Host.idle(0);
    }

    /** Waits up to 5 s for work on the app's other threads, letting the main thread run. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 5 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Host.idle(0);
        }
    }
}
