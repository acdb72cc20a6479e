/*
 * Drives a connected sensor through link loss and reconnection, the alarm while the dashboard is
 * paused, Bluetooth being switched off, and calibration results. connectWithSound gives the
 * proximity sound a 500 ms duration and collects every MediaPlayer created, so looping and silence
 * can be checked. Notifications are read from the shadow NotificationManager by tag and id. Where
 * the app times against System.currentTimeMillis, the tests sleep in real time instead of only
 * idling.
 */
package com.valnolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnolix.bluetooth.observers.connection.ConnectionStatus;
import com.valnolix.bluetooth.state.Calibrate;
import com.valnolix.bluetooth.state.Reconnect;
import com.valnolix.bluetooth.strategy.Device;
import com.valnolix.ui.activities.DashboardActivity;
import com.valnolix.ui.items.AlarmItem;
import com.valnolix.ui.notifications.ReconnectionNotification;
import com.valnolix.utils.SharedPreferencesEntity;
import com.valnolix.utils.UUIDs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 8, 9, 11 and 13: lost link and reconnect, the background, Bluetooth off, calibration. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest extends AppFlow {

    /**
     * JUnit creates a new instance for each test, so this list holds only the players made in the
     * current test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    private void connectWithSound() {
        startWelcome();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, AlarmItem.PROXIMITY.getSoundUri()),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        connect();
        openDashboard();
    }

    private Notification notification(String tag, int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(tag, id);
    }

    /**
     * Counts STATE_TURNING_ON broadcasts among all sent so far. Tests compare the count before and
     * after an action, since start-up may already have sent some.
     */
    private long timesSwitchedOn() {
        return shadowOf(app).getBroadcastIntents().stream().filter(intent ->
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_TURNING_ON).count();
    }

    private String text(int id) {
        return ((TextView) dashboard.get().findViewById(id)).getText().toString();
    }

    @Test
    public void lostLinkRetriesAfter10sAlarmsAfter15sAndRecoversWhenServicesAreFound() throws Exception {
        try (Peer peer = new Peer()) {
            connectWithSound();
            peer.connect(peer.announcement().getInt("port"));
            await(() -> app.getCurrentMode().getConnectionObservable().getStatus() == ConnectionStatus.CONNECT_WIFI);
            // A retry notified before the snooze leaves no sound on the retries after it.
            ReconnectionNotification earlier = new ReconnectionNotification(app);
            earlier.doNotification();
            assertNotNull(notification("ReconnectionNotification", 2).sound);
            // After the snooze timestamp and duration are stored, the same notification carries no
            // sound, so the snooze silences retry notifications.
            app.getSharedPreferencesHelper().getIndividualSharedPreferences().edit()
                    .putLong(SharedPreferencesEntity.SNOOZE_TIMESTAMP, System.currentTimeMillis())
                    .putInt(SharedPreferencesEntity.SNOOZE_DURATION_ID, 3).commit();
            earlier.doNotification();
            assertNull(notification("ReconnectionNotification", 2).sound);
            earlier.cancelNotification();

            sensor.leave();
            long lost = System.currentTimeMillis();
            Host.idle(0);
            assertEquals(app.getString(R.string.status_disconnect_ble), text(R.id.fragment_dashboard_tv_baby_status_ble));
            assertEquals("0%", text(R.id.item_dashboard_tab_indicator_tv_battery));
            assertEquals("0%", text(R.id.item_dashboard_tab_indicator_tv_signal));
            assertEquals(R.drawable.signal0, shadowOf(((ImageView) dashboard.get()
                    .findViewById(R.id.item_dashboard_tab_indicator_iv_signal)).getDrawable()).getCreatedFromResId());
            // Losing the link shows disconnected, 0% battery and signal and the signal0 icon, and
            // puts the mode in Reconnect.
            assertTrue(app.getCurrentMode().getModeState() instanceof Reconnect);
            // No activity sample came before the drop, so no gap is recorded.
            assertEquals(0f, app.getSharedPreferencesHelper().getProximitySecond(), 0f);

            // No screen observes from here on; still lost after 15 s, the alarm goes off, silent
            // while snoozed.
            dashboard.pause();
            Host.idle(15000);
            assertEquals("PROXIMITY", notification("EventNotification", 0).extras.getString(Notification.EXTRA_TITLE));
            // The alarm notification appears after 15 s, but no player is created because the
            // snooze is in force.
            assertTrue(players.isEmpty());

            sensor.inRange = true;
            // Sleeps in real time until 9 s after the loss; one GATT connection is still the only
            // one, so no retry has happened yet.
            Thread.sleep(Math.max(0, lost + 9000 - System.currentTimeMillis()));
            Host.idle(0);
            assertEquals(1, sensor.gatts);
            await(() -> notification("ReconnectionNotification", 2) != null);
            Notification retrying = notification("ReconnectionNotification", 2);
            assertEquals(1, retrying.number);
            assertNull(retrying.sound);
            Host.idle(100);
            // Within another 100 ms of idling a second GATT connection opens, matching a retry
            // about 10 s after the loss.
            assertEquals(2, sensor.gatts);
            JSONObject line = peer.nextLine();
            while (!line.getString("uuid").equals(UUIDs.getUuidString(UUIDs.DISCONNECT))) {
                line = peer.nextLine();
            }
            // Lines are skipped until the one tagged with the DISCONNECT uuid, which carries -2.
            assertEquals("[-2]", line.getString("value"));

            dashboard.resume();
            Host.idle(0);
            sensor.notifyReading(1, 2, 3);
            Host.idle(0);
            assertEquals(app.getString(R.string.status_connect_ble), text(R.id.fragment_dashboard_tv_baby_status_ble));
            assertNull(notification("ReconnectionNotification", 2));
            // With the dashboard back, one reading restores the connected status, cancels the
            // retry notification and moves the mode to Calibrate.
            assertTrue(app.getCurrentMode().getModeState() instanceof Calibrate);
        }
    }

    @Test
    public void inTheBackgroundTheAlarmNotifiesAndLoopsItsSoundUntilTheDashboardIsBack() {
        connectWithSound();
        dashboard.pause();
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.title_running), running.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());

        sensor.leave();
        Host.idle(15000);
        Notification alarm = notification("EventNotification", 0);
        assertEquals("PROXIMITY", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertArrayEquals(AlarmItem.VIBRATE_ALARM, alarm.vibrate);
        MediaPlayer player = players.get(0);
        assertEquals(AlarmItem.PROXIMITY.getSoundUri(), shadowOf(player).getSourceUri());
        assertTrue(player.isPlaying());
        Host.idle(600);
        // Still playing at 600 ms into a 500 ms sound, so the alarm loops while in the background.
        assertTrue(player.isPlaying());

        dashboard.resume();
        Host.idle(0);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notification("EventNotification", 0));
        // Resuming the dashboard ends the foreground state, cancels the alarm and stops the sound.
        assertFalse(player.isPlaying());

        // Android destroying the service while the mode runs stops the mode: the link is closed.
        service.onDestroy();
        Host.idle(0);
        assertTrue(shadowOf(sensor.gatt).isClosed());
    }

    @Test
    public void bluetoothSwitchedOffOnTheDashboardRestartsTheModeAndSwitchesItOn() {
        startWelcome();
        connect();
        openDashboard();
        long switchedOn = timesSwitchedOn();

        app.getBluetoothAdapter().disable();
        // One second after the adapter is disabled it is on again, with exactly one more
        // turning-on broadcast. The mode is back in Reconnect.
        Host.idle(1000);
        assertTrue(app.getBluetoothAdapter().isEnabled());
        assertEquals(switchedOn + 1, timesSwitchedOn());
        assertTrue(app.getCurrentMode().getModeState() instanceof Reconnect);
        assertEquals(app.getString(R.string.status_disconnect_ble), text(R.id.fragment_dashboard_tv_baby_status_ble));
    }

    @Test
    public void calibrationPassesWhileSamplesKeepComingAndFailsWhenTheyStopOrTheLinkDrops() throws Exception {
        startWelcome();
        connect();
        Device device = (Device) app.getCurrentMode();
        List<Boolean> results = new ArrayList<>();

        device.onCalibrate(results::add, true);
        Host.idle(5000);
        // With the flag true and no samples, calibration reports false after 5 s.
        assertEquals(List.of(false), results);

        device.onCalibrate(results::add, false);
        for (int i = 0; i < 24; i++) {
            device.getAccelerometerObservable().setAccelerometerData(0, 0, 1);
            Host.idle(500);
        }
        // Twenty-four samples spaced 500 ms apart, 12 s in all, let calibration with the flag
        // false report true.
        assertEquals(List.of(false, true), results);

        device.onCalibrate(results::add, false);
        device.getAccelerometerObservable().setAccelerometerData(0, 0, 1);
        Host.idle(1000);
        // The real-time sleep between the idles lets a gap open after the single sample, and
        // calibration fails.
        Thread.sleep(1100);
        Host.idle(1000);
        assertEquals(List.of(false, true, false), results);

        device.onCalibrate(results::add, false);
        device.getConnectionObservable().setStatus(ConnectionStatus.DISCONNECTED);
        // Dropping the link fails calibration at once, and 12 s more adds no second result.
        assertEquals(List.of(false, true, false, false), results);
        Host.idle(12000);
        assertEquals(4, results.size());

        device.onCalibrateFinish(true);
        assertTrue(device.getModeState() instanceof Calibrate);
    }
}
