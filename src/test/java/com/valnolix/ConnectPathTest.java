package com.valnolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanCallback;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valnolix.bluetooth.observers.connection.ConnectionStatus;
import com.valnolix.bluetooth.strategy.Device;
import com.valnolix.ui.activities.DashboardActivity;
import com.valnolix.ui.dialogs.ConnectionDialog;
import com.valnolix.ui.dialogs.ScanningDeviceDialog;
import com.valnolix.utils.UUIDs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4, 5, 6, 7 and 10: scan, connect, dashboard, WiFi relay, client commands, exit. */
@RunWith(RobolectricTestRunner.class)
public class ConnectPathTest extends AppFlow {

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void scanListsMarkedDevicesOncePerAddressAndChoosesFirstAfter30s() {
        startWelcome();
        SensorStandIn named = new SensorStandIn(app.getBluetoothAdapter(), "00:11:22:33:AA:CC", NAME.toLowerCase());
        app.getSharedPreferencesHelper().deviceIndividualSharedPreferences(named.address);
        app.getSharedPreferencesHelper().setName("Crib");
        SensorStandIn other = new SensorStandIn(app.getBluetoothAdapter(), "00:11:22:33:AA:DD", "Headphones");

        ScanCallback scan = openScan();
        ScanningDeviceDialog dialog = dialog(ScanningDeviceDialog.class);
        ListView devices = view(dialog, R.id.dialog_scanning_devices_lv_devices);
        Button startOrStop = view(dialog, R.id.dialog_scanning_devices_bt_start_stop_scanning);
        sensor.advertise(scan, -80);
        other.advertise(scan, -40);
        named.advertise(scan, -50);
        Host.idle(0);
        sensor.advertise(scan, -30);
        Host.idle(0);

        assertEquals(2, devices.getAdapter().getCount());
        TextView first = devices.getAdapter().getView(0, null, devices).findViewById(R.id.device_name);
        TextView second = devices.getAdapter().getView(1, null, devices).findViewById(R.id.device_address);
        assertEquals("Crib", text(first));
        assertEquals(ADDRESS, text(second));
        assertEquals(app.getString(R.string.new_device),
                text(devices.getAdapter().getView(1, null, devices).findViewById(R.id.device_name)));

        startOrStop.performClick();
        assertEquals("SCAN AGAIN", text(startOrStop));
        assertTrue(scanner().isEmpty());
        startOrStop.performClick();
        assertEquals("STOP SCANNING", text(startOrStop));
        assertEquals(1, scanner().size());

        view(dialog, R.id.dialog_scanning_devices_bt_cancel).performClick();
        Host.idle(0);
        assertNull(dialog(ScanningDeviceDialog.class));

        sensor.advertise(openScan(), -70);
        Host.idle(30000);
        assertEquals(ADDRESS, app.getCurrentMode().getAddress());
        assertEquals("Connecting to " + ADDRESS, text(view(dialog(ConnectionDialog.class), R.id.dialog_connection_to)));
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionOpensTheScanByItself() {
        startWelcome();
        assertNotNull(dialog(ScanningDeviceDialog.class));
    }

    @Test
    public void choosingTheSensorConnectsAndOpensDashboardAfterFirstBatteryRead() {
        startWelcome();
        sensor.advertise(openScan(), -60);
        Host.idle(0);
        choose(view(dialog(ScanningDeviceDialog.class), R.id.dialog_scanning_devices_lv_devices), 0);

        assertTrue(app.getCurrentMode() instanceof Device);
        assertEquals(ConnectionStatus.CONNECTED, app.getCurrentMode().getConnectionObservable().getStatus());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                sensor.data.getDescriptor(UUIDs.getUuid(UUIDs.DESCRIPTOR)).getValue());
        assertArrayEquals(new byte[]{3}, sensor.lastWritten());
        assertNotNull(dialog(ConnectionDialog.class));
        assertNull(shadowOf(welcome.get()).getNextStartedActivity());

        sensor.notifyReading(1, 2, 3);
        Host.idle(0);
        assertEquals(ConnectionStatus.SERVICE_DISCOVERED, app.getCurrentMode().getConnectionObservable().getStatus());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(welcome.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(dialog(ConnectionDialog.class));
    }

    @Test
    public void noAnswerIn60sShowsToastAndTriesAgainUntilClosed() {
        startWelcome();
        sensor.inRange = false;
        sensor.advertise(openScan(), -60);
        Host.idle(0);
        choose(view(dialog(ScanningDeviceDialog.class), R.id.dialog_scanning_devices_lv_devices), 0);
        assertEquals(1, sensor.gatts);

        Host.idle(60000);
        assertEquals(app.getString(R.string.status_not_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(2, sensor.gatts);

        view(dialog(ConnectionDialog.class), R.id.dialog_tv_close).performClick();
        Host.idle(0);
        assertTrue(shadowOf(sensor.gatt).isClosed());
        assertNull(dialog(ConnectionDialog.class));
    }
}
