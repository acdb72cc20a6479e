/*
 * Runs the app on a television configuration through AppFlow's steps: welcome, connect, dashboard.
 * It changes connectivity by setting the active network and sending the connectivity broadcast.
 * Then it advances the main looper and reads the connection status and the dashboard's WiFi
 * countdown text. HostWifiManager records whether the app has the hotspot open.
 */
package com.valnolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.valnolix.bluetooth.observers.connection.ConnectionObservable;
import com.valnolix.bluetooth.observers.connection.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 12: on a television without WiFi the app opens a hotspot, and closes it 5 min later. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TelevisionTest extends AppFlow {

    /** The phone's connectivity changes, to WiFi or to no network, and Android announces it. */
    private void connectivity(boolean wifiConnected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network stands for having no connection at all; otherwise a connected WiFi
        // network is set.
        shadowOf(manager).setActiveNetworkInfo(wifiConnected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast is what makes the app look at connectivity again; setting the network
        // alone does not.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling for 0 ms runs what the broadcast posted, so the status can be checked right
        // after.
        Host.idle(0);
    }

    @Test
    public void withoutWifiHotspotOpensAfter30sClosesAfter5minAndWifiCancelsTheTimers() {
        startWelcome();
        connect();
        openDashboard();
        // The shadow of the app's WiFi manager tells whether the hotspot is on.
        HostWifiManager hotspot = Shadow.extract(wifi);
        ConnectionObservable connection = app.getCurrentMode().getConnectionObservable();
        TextView wifiStatus = dashboard.get().findViewById(R.id.fragment_dashboard_tv_baby_status_wifi);

        connectivity(false);
        assertEquals(ConnectionStatus.WAITING_HOTSPOT, connection.getStatus());
        Host.idle(500);
        // At 500 ms into a 30 s wait the label shows 29 s left, in mm:ss.
        assertEquals(app.getString(R.string.status_waiting_hotspot) + ", 00:29 remaining", wifiStatus.getText().toString());

        // 500 + 29500 = 30000 ms, the moment the hotspot opens.
        Host.idle(29500);
        assertTrue(hotspot.isHotspotOn());
        assertEquals(ConnectionStatus.CONNECTED_HOTSPOT, connection.getStatus());
        Host.idle(500);
        // The open hotspot counts down from 5 min: 500 ms in, 04:59 is shown.
        assertEquals(app.getString(R.string.status_connect_hotspot) + ", 04:59 remaining", wifiStatus.getText().toString());

        // After the full 300000 ms the hotspot is closed.
        Host.idle(300000);
        assertFalse(hotspot.isHotspotOn());

        // Once a hotspot has been up the wait is 5 min, and WiFi coming back cancels it.
        connectivity(false);
        assertEquals(ConnectionStatus.WAITING_HOTSPOT, connection.getStatus());
        // WiFi returns 60 s into the wait.
        Host.idle(60000);
        connectivity(true);
        // This runs well past the point where the 5 min wait would have ended, so a hotspot
        // opening here would mean the timer was not cancelled.
        Host.idle(300000);
        assertFalse(hotspot.isHotspotOn());
        assertEquals(ConnectionStatus.WAITING_HOTSPOT, connection.getStatus());
    }

    @Test
    public void waitingForLocalWifiCountsDownFiveMinutesUntilTheScreenCloses() {
        startWelcome();
        connect();
        openDashboard();
        TextView wifiStatus = dashboard.get().findViewById(R.id.fragment_dashboard_tv_baby_status_wifi);

        // What the app shows once a client sent it a WiFi network to join.
        app.getCurrentMode().getUiObservable().setConnectionStatus(ConnectionStatus.WAITING_LOCAL_WIFI);
        Host.idle(500);
        assertEquals(app.getString(R.string.status_waiting_local_wifi) + ", 04:59 remaining", wifiStatus.getText().toString());

        dashboard.pause().stop().destroy();
        // Idling after destroy lets any pending countdown ticks run against the closed screen. An
        // exception thrown there would fail the test.
        Host.idle(2000);
    }
}
