/*
 * Runs the app as a user would, from the welcome screen. It covers the scan list and its order,
 * connecting and retrying, the dashboard readings, the JSON relay to a TCP client and the commands
 * sent back, and both exit dialogs. Every test begins with startWelcome, which puts the phone's
 * WiFi on loopback. The relay tests then use Peer to read the announcement, connect to its port
 * and exchange lines. State changed on the app's other threads is polled with await, while timed
 * steps on the main thread go through Host.idle.
 */
package com.valnolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanCallback;
import android.net.wifi.WifiConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnolix.bluetooth.observers.connection.ConnectionObservable;
import com.valnolix.bluetooth.observers.connection.ConnectionStatus;
import com.valnolix.bluetooth.strategy.Device;
import com.valnolix.network.core.TcpServer;
import com.valnolix.services.BluetoothService;
import com.valnolix.ui.activities.DashboardActivity;
import com.valnolix.ui.dialogs.ConnectionDialog;
import com.valnolix.ui.dialogs.ExitDialog;
import com.valnolix.ui.dialogs.ScanningDeviceDialog;
import com.valnolix.utils.UUIDs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4, 5, 6, 7 and 10: scan, connect, dashboard, WiFi relay, client commands, exit. */
@RunWith(RobolectricTestRunner.class)
public class ConnectPathTest extends AppFlow {

    /**
     * Converts the CharSequence to a String so assertEquals compares text rather than object
     * identity.
     */
    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void scanListsMarkedDevicesOncePerAddressAndChoosesFirstAfter30s() {
        startWelcome();
        SensorStandIn named = new SensorStandIn(app.getBluetoothAdapter(), "00:11:22:33:AA:CC", NAME.toLowerCase());
        // deviceIndividualSharedPreferences selects the preferences for that address before
        // setName writes, so the saved name "Crib" belongs to this sensor alone.
        app.getSharedPreferencesHelper().deviceIndividualSharedPreferences(named.address);
        app.getSharedPreferencesHelper().setName("Crib");
        SensorStandIn other = new SensorStandIn(app.getBluetoothAdapter(), "00:11:22:33:AA:DD", "Headphones");
        SensorStandIn third = new SensorStandIn(app.getBluetoothAdapter(), "00:11:22:33:AA:EE", NAME);

        ScanCallback scan = openScan();
        ScanningDeviceDialog dialog = dialog(ScanningDeviceDialog.class);
        ListView devices = view(dialog, R.id.dialog_scanning_devices_lv_devices);
        Button startOrStop = view(dialog, R.id.dialog_scanning_devices_bt_start_stop_scanning);
        sensor.advertise(scan, -80);
        other.advertise(scan, -40);
        named.advertise(scan, -50);
        Host.idle(0);
        // A second advertisement from the same address adds no row, and it does not move the row
        // either: the list below still places this sensor last, as when it was seen at -80.
        sensor.advertise(scan, -30);
        // Equal signals keep the order they were found in.
        third.advertise(scan, -50);
        Host.idle(0);

        // Three rows: the device without the default name is left out, and the sensor that
        // advertised twice is listed once. Rows are ordered strongest first: Crib at -50, then the
        // third sensor at -50 found after it, then the sensor at -80.
        assertEquals(3, devices.getAdapter().getCount());
        TextView first = devices.getAdapter().getView(0, null, devices).findViewById(R.id.device_name);
        TextView second = devices.getAdapter().getView(1, null, devices).findViewById(R.id.device_address);
        TextView last = devices.getAdapter().getView(2, null, devices).findViewById(R.id.device_address);
        assertEquals("Crib", text(first));
        assertEquals(third.address, text(second));
        assertEquals(ADDRESS, text(last));
        // A device with no saved name shows the new_device string rather than its advertised name.
        assertEquals(app.getString(R.string.new_device),
                text(devices.getAdapter().getView(2, null, devices).findViewById(R.id.device_name)));

        // One button toggles the scan: stopping leaves no scan callback and relabels it, and
        // starting again registers exactly one callback.
        startOrStop.performClick();
        assertEquals("SCAN AGAIN", text(startOrStop));
        assertTrue(scanner().isEmpty());
        startOrStop.performClick();
        assertEquals("STOP SCANNING", text(startOrStop));
        assertEquals(1, scanner().size());

        view(dialog, R.id.dialog_scanning_devices_bt_cancel).performClick();
        Host.idle(0);
        // Cancel removes the dialog from the fragment manager entirely, not just from sight.
        assertNull(dialog(ScanningDeviceDialog.class));

        sensor.advertise(openScan(), -70);
        // With a fresh scan and no choice made, the app picks the first listed device by itself
        // within 30 s and shows the connecting dialog with its address.
        Host.idle(30000);
        assertEquals(ADDRESS, app.getCurrentMode().getAddress());
        assertEquals("Connecting to " + ADDRESS, text(view(dialog(ConnectionDialog.class), R.id.dialog_connection_to)));
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionOpensTheScanByItself() {
        startWelcome();
        // On a television configuration the scan dialog exists right after setup, without a click
        // on connect.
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
        // Choosing the device enables notifications on the data characteristic's descriptor and
        // writes the single byte 3 to the sensor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                sensor.data.getDescriptor(UUIDs.getUuid(UUIDs.DESCRIPTOR)).getValue());
        assertArrayEquals(new byte[]{3}, sensor.lastWritten());
        assertNotNull(dialog(ConnectionDialog.class));
        // Before any reading arrives no activity has been started, so the dashboard waits for the
        // first notification.
        assertNull(shadowOf(welcome.get()).getNextStartedActivity());

        sensor.notifyReading(1, 2, 3);
        Host.idle(0);
        // The first reading raises the status to SERVICE_DISCOVERED, starts DashboardActivity and
        // dismisses the connecting dialog.
        assertEquals(ConnectionStatus.SERVICE_DISCOVERED, app.getCurrentMode().getConnectionObservable().getStatus());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(welcome.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(dialog(ConnectionDialog.class));
    }

    @Test
    public void noAnswerIn60sShowsToastAndTriesAgainUntilClosed() {
        startWelcome();
        // Out of range, the sensor does not answer the connection, so the 60 s timeout below is
        // what drives the retry.
        sensor.inRange = false;
        sensor.advertise(openScan(), -60);
        Host.idle(0);
        choose(view(dialog(ScanningDeviceDialog.class), R.id.dialog_scanning_devices_lv_devices), 0);
        assertEquals(1, sensor.gatts);

        Host.idle(60000);
        assertEquals(app.getString(R.string.status_not_connect), ShadowToast.getTextOfLatestToast());
        // After 60 s a toast reports the failure and a second GATT connection is opened, counting
        // the first one made on choosing.
        assertEquals(2, sensor.gatts);

        view(dialog(ConnectionDialog.class), R.id.dialog_tv_close).performClick();
        Host.idle(0);
        // Close on the connecting dialog both closes the GATT link and dismisses the dialog, which
        // ends the retries.
        assertTrue(shadowOf(sensor.gatt).isClosed());
        assertNull(dialog(ConnectionDialog.class));
    }

    @Test
    public void dashboardShowsSensorStateWritesLedSettingAndDimsScreen() {
        startWelcome();
        app.getSharedPreferencesHelper().deviceIndividualSharedPreferences(ADDRESS);
        // The LED preference is saved for this address before connecting, so the dashboard's first
        // reading writes 1 to the LED characteristic.
        app.getSharedPreferencesHelper().setLED(true);
        connect();
        openDashboard();
        DashboardActivity screen = dashboard.get();

        sensor.notifyReading(4, 5, 6);
        Host.idle(0);
        assertArrayEquals(new byte[]{1}, sensor.led.getValue());
        // Thirty single-value readings are delivered one by one, each followed by Host.idle(0),
        // before the indicators are read.
        for (int i = 0; i < 30; i++) {
            sensor.notifyReading(i);
            Host.idle(0);
        }
        assertEquals(ADDRESS, text(screen.findViewById(R.id.item_dashboard_tab_indicator_tv_name)));
        assertEquals("75%", text(screen.findViewById(R.id.item_dashboard_tab_indicator_tv_battery)));
        assertEquals("78%", text(screen.findViewById(R.id.item_dashboard_tab_indicator_tv_signal)));
        assertEquals(R.drawable.signal3, shadowOf(((ImageView)
                screen.findViewById(R.id.item_dashboard_tab_indicator_iv_signal)).getDrawable()).getCreatedFromResId());
        TextView wifiLevel = screen.findViewById(R.id.tv_item_dashboard_tab_indicator_wifi_signal);
        assertTrue(wifiLevel.isShown());
        // WiFi shows 100% while its status reads disconnected, because no relay client has
        // connected in this test.
        assertEquals("100%", text(wifiLevel));
        assertEquals(app.getString(R.string.status_connect_ble), text(screen.findViewById(R.id.fragment_dashboard_tv_baby_status_ble)));
        assertEquals(app.getString(R.string.status_disconnect_wifi), text(screen.findViewById(R.id.fragment_dashboard_tv_baby_status_wifi)));
        assertEquals("monBridge version 1.0", text(screen.findViewById(R.id.dashboard_version)));

        Button screenButton = screen.findViewById(R.id.fragment_dashboard_btn_turn_off_screen);
        screenButton.performClick();
        assertEquals(0f, screen.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(app.getString(R.string.turn_on_screen), text(screenButton));
        screenButton.performClick();
        // -1 is WindowManager's BRIGHTNESS_OVERRIDE_NONE, so the second click hands brightness
        // back to the system rather than setting a level.
        assertEquals(-1f, screen.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(app.getString(R.string.turn_off_screen), text(screenButton));
    }

    @Test
    public void relayAnnouncesItsPortAndSendsEachReadingToTheClient() throws Exception {
        // The Peer is created before the app starts, so it already exists when the relay sends its
        // announcement.
        try (Peer peer = new Peer()) {
            startWelcome();
            connect();
            openDashboard();
            JSONObject announcement = peer.announcement();
            assertEquals(ADDRESS, announcement.getString("uuid"));
            assertEquals("1.0", announcement.getString("monbridgeVersion"));
            // The relay announces the sensor's address as its uuid, the app version, the loopback
            // address set in startWelcome, and a port.
            assertEquals("127.0.0.1", announcement.getString("address"));

            peer.connect(announcement.getInt("port"));
            TextView wifiStatus = dashboard.get().findViewById(R.id.fragment_dashboard_tv_baby_status_wifi);
            // The server handles the client on another thread, so the status change is polled with
            // await instead of idling once.
            await(() -> text(wifiStatus).equals(app.getString(R.string.status_connect_wifi)));

            sensor.notifyReading(4, 5, 6);
            JSONObject reading = peer.nextLine();
            assertEquals(UUIDs.getUuidString(UUIDs.ACCELEROMETER_DATA14), reading.getString("uuid"));
            // Each sensor reading reaches the client as one JSON line: the accelerometer
            // characteristic's uuid and the values as a list string.
            assertEquals("[4, 5, 6]", reading.getString("value"));

            peer.close();
            await(() -> text(wifiStatus).equals(app.getString(R.string.status_disconnect_wifi)));
        }
    }

    @Test
    public void clientCommandsSwitchLedAndJoinWifiAndMalformedOnesAreIgnored() throws Exception {
        try (Peer peer = new Peer()) {
            startWelcome();
            connect();
            // The dashboard is never opened here, so the relay takes client commands with only the
            // welcome screen running.
            peer.connect(peer.announcement().getInt("port"));
            ConnectionObservable connection = app.getCurrentMode().getConnectionObservable();
            await(() -> connection.getStatus() == ConnectionStatus.CONNECT_WIFI);

            // Lines are handled in order, so once ledon has acted the malformed line before it has
            // been read. The LED switches with the first reading after the command.
            peer.send("{\"ssid\": \"Cafe\", ");
            peer.send("ledon");
            // ledAfterReading sends a fresh reading on every poll, because the LED changes only
            // with the first reading after a command.
            await(() -> ledAfterReading() == 1);
            assertEquals(ConnectionStatus.CONNECT_WIFI, connection.getStatus());
            // The cut-off JSON left no trace: the status is unchanged and no network was
            // configured.
            assertTrue(wifi.getConfiguredNetworks().isEmpty());
            peer.send("ledoff");
            await(() -> ledAfterReading() == 0);

            peer.send("{\"ssid\": \"Home\", \"password\": \"secret\", \"network\": \"WPA\"}");
            await(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
            // A complete WPA command moves the status to WAITING_LOCAL_WIFI and adds a network
            // whose SSID and key are wrapped in quotes.
            assertEquals(ConnectionStatus.WAITING_LOCAL_WIFI, connection.getStatus());
            WifiConfiguration home = wifi.getConfiguredNetworks().get(0);
            assertEquals("\"Home\"", home.SSID);
            assertEquals("\"secret\"", home.preSharedKey);
            assertEquals(home.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
            // No log line contains the password; WifiHelper.connect logs only the SSID and the
            // network id.
            assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("secret")));

            peer.send("{\"ssid\": \"Old\", \"password\": \"abcde\", \"network\": \"WEP\"}");
            peer.send("{\"ssid\": \"Free\", \"password\": \"\", \"network\": \"OPEN\"}");
            // WEP and OPEN both add networks, making three with Home.
            await(() -> wifi.getConfiguredNetworks().size() == 3);
            for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
                if (!network.SSID.equals("\"Home\"")) {
                    assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
                    // Every network other than Home uses key management NONE. The WEP one holds
                    // its quoted key in slot 0, and the open one has no key.
                    assertEquals(network.SSID.equals("\"Old\"") ? "\"abcde\"" : null, network.wepKeys[0]);
                }
            }
        }
    }

    @Test
    public void exitYesStopsModeAndRelayNoOnlyClosesAndWelcomeExitStopsService() {
        startWelcome();
        connect();
        openDashboard();
        TcpServer server = app.getServerManager().getTcpServer();
        // The TCP server starts off the main thread, so it is awaited before the exit dialogs are
        // used.
        await(server::isRunning);

        dashboard.get().onBackPressed();
        Host.idle(0);
        dialog(dashboard.get(), ExitDialog.class).getDialog().findViewById(R.id.dialog_exit_bt_no).performClick();
        Host.idle(0);
        assertNull(dialog(dashboard.get(), ExitDialog.class));
        assertFalse(dashboard.get().isFinishing());
        // No on the dashboard's exit dialog only dismisses it; the activity stays open and the
        // relay keeps running.
        assertTrue(server.isRunning());

        dashboard.get().findViewById(R.id.fragment_dashboard_btn_log_off).performClick();
        Host.idle(0);
        dialog(dashboard.get(), ExitDialog.class).getDialog().findViewById(R.id.dialog_exit_bt_yes).performClick();
        Host.idle(0);
        assertTrue(shadowOf(sensor.gatt).isClosed());
        assertFalse(server.isRunning());
        // Yes closes the GATT link, stops the server, sets the restart-BLE flag and finishes the
        // dashboard.
        assertTrue(app.isRestartBLE());
        assertTrue(dashboard.get().isFinishing());

        dashboard.pause().stop().destroy();
        welcome.restart().resume();
        Host.idle(0);
        welcome.get().onBackPressed();
        Host.idle(0);
        dialog(welcome.get(), ExitDialog.class).getDialog().findViewById(R.id.dialog_exit_bt_no).performClick();
        // On the welcome screen's exit dialog, No stops BluetoothService and finishes the
        // activity.
        assertEquals(BluetoothService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(welcome.get().isFinishing());
    }

    private int ledAfterReading() {
        sensor.notifyReading(1);
        Host.idle(0);
        // -1 means the LED characteristic has never been written; otherwise it returns the first
        // byte written.
        return sensor.led.getValue() == null ? -1 : sensor.led.getValue()[0];
    }
}
