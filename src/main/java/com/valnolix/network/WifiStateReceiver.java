/*
 * Reacts to connectivity broadcasts by scheduling a Wi‑Fi hotspot, but only on devices whose is_tv
 * resource is true. Losing Wi‑Fi starts a countdown. When it ends, the hotspot is enabled, a
 * second 5-minute countdown starts to turn it off again, and the current Mode's status becomes
 * CONNECTED_HOTSPOT. Regaining Wi‑Fi cancels whichever countdown is pending. The flags are static
 * and volatile, so all receiver instances share them, while the timers and the WifiHelper belong
 * to each instance.
 */
package com.valnolix.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.util.Log;

import com.valnolix.R;
import com.valnolix.bluetooth.observers.connection.ConnectionStatus;
import com.valnolix.core.BluetoothApplication;
import com.valnolix.network.util.WifiHelper;

public class WifiStateReceiver extends BroadcastReceiver {

    private WifiHelper wifiHelper;
    /**
     * Set once a hotspot has been enabled. It lets the next loss of Wi‑Fi start a new countdown
     * even while the disconnect countdown flag is still set.
     */
    private volatile static boolean isHotspotShouldWork = false;
    private volatile static boolean isHotspotConnectTimer = false;
    private volatile static boolean isHotspotDisconnectTimer = false;
    /**
     * False until the first 30-second countdown finishes; after that, every loss of Wi‑Fi waits
     * the full 5 minutes.
     */
    private volatile static boolean isNotFirst = false;
    private Context context;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept so the timer callbacks, which run later, can reach the application object.
        this.context = context;
        if (context.getResources().getBoolean(R.bool.is_tv)) {
            if (wifiHelper == null) {
                wifiHelper = new WifiHelper(context);
            }
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (isHotspotConnectTimer) {
                    Log.d("HotSpot", "timer cancel");
                    wifiConnectTimer.cancel();
                    isHotspotConnectTimer = false;
                }

                if (isHotspotDisconnectTimer) {
                    Log.d("HotSpot", "distimer cancel");
                    wifiDisconnectTimer.cancel();
                    isHotspotDisconnectTimer = false;
                }
                Log.d("WifiReceiver", "Have Wifi Connection");
            } else {
                // Reads as (no countdown pending) or isHotspotShouldWork. Example: after a hotspot
                // was enabled and the disconnect countdown is running, a loss of Wi‑Fi still
                // starts one connect countdown, because isHotspotShouldWork is true and gets
                // cleared here.
                if (!isHotspotConnectTimer && !isHotspotDisconnectTimer || isHotspotShouldWork) {
                    isHotspotConnectTimer = true;
                    isHotspotShouldWork = false;
                    if (isNotFirst) {
                        Log.d("HotSpot", "timer start");
                        wifiConnectTimer.start();
                    } else {
                        Log.d("HotSpot", "small timer start");
                        wifiFirstConnectTimer.start();
                    }
                    // Moves to WAITING_HOTSPOT only when a Mode and its connection observable
                    // exist and the status is not WAITING_LOCAL_WIFI.
                    if (((BluetoothApplication) context.getApplicationContext()).getCurrentMode() != null && ((BluetoothApplication) context.getApplicationContext()).getCurrentMode().getConnectionObservable() != null && ((BluetoothApplication) context.getApplicationContext()).getCurrentMode().getConnectionObservable().getStatus() != ConnectionStatus.WAITING_LOCAL_WIFI) {
                        setConnectionStatus(ConnectionStatus.WAITING_HOTSPOT);
                    }
                }
                Log.d("WifiReceiver", "Don't have Wifi Connection");
            }
        }
    }

    /**
     * Assumes getCurrentMode is non-null, which both callers check first. It writes the same
     * status to the connection observable and the UI observable.
     */
    private void setConnectionStatus(ConnectionStatus connectionStatus) {
        ((BluetoothApplication) context.getApplicationContext()).getCurrentMode().getConnectionObservable().setStatus(connectionStatus);
        ((BluetoothApplication) context.getApplicationContext()).getCurrentMode().getUiObservable().setConnectionStatus(connectionStatus);
    }

    // set timer for connecting to hotspot. When timer end enable wifi hotspot
    CountDownTimer wifiConnectTimer = new CountDownTimer(300000, 1000) {

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            // Acts only while the flag says this countdown is pending; onReceive clears the flag
            // when Wi‑Fi returns.
            if (isHotspotConnectTimer) {
                isHotspotConnectTimer = false;
                isHotspotDisconnectTimer = true;
                // Hands over from the connect countdown to the disconnect countdown: 300000 ms
                // after the hotspot is enabled, it is turned off unless Wi‑Fi returns first.
                wifiDisconnectTimer.start();
                isHotspotShouldWork = true;
                Log.d("HotSpot", "enable");
                wifiHelper.enableWifiPoint();
                wifiConnectTimer.cancel();
                if (((BluetoothApplication) context.getApplicationContext()).getCurrentMode() != null && ((BluetoothApplication) context.getApplicationContext()).getCurrentMode().getConnectionObservable() != null) {
                    setConnectionStatus(ConnectionStatus.CONNECTED_HOTSPOT);
                }
            }
        }
    };

    // set small timer for first connecting to hotspot. When timer end enable wifi hotspot
    CountDownTimer wifiFirstConnectTimer = new CountDownTimer(30000, 1000) {

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            if (isHotspotConnectTimer) {
                // Marks the short first wait as used, so later losses of Wi‑Fi go through the
                // 300000 ms timer.
                isNotFirst = true;
                isHotspotConnectTimer = false;
                isHotspotDisconnectTimer = true;
                wifiFirstConnectTimer.cancel();
                wifiDisconnectTimer.start();
                isHotspotShouldWork = true;
                Log.d("HotSpot", "enable");
                wifiHelper.enableWifiPoint();
                if (((BluetoothApplication) context.getApplicationContext()).getCurrentMode() != null && ((BluetoothApplication) context.getApplicationContext()).getCurrentMode().getConnectionObservable() != null) {
                    setConnectionStatus(ConnectionStatus.CONNECTED_HOTSPOT);
                }
            }
        }
    };

    // set timer for disconnecting from hotspot. When timer end disable wifi hotspot
    CountDownTimer wifiDisconnectTimer = new CountDownTimer(300000, 1000) {

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            // Runs only if Wi‑Fi did not return in the meantime. Clearing both flags lets the next
            // loss of Wi‑Fi start a fresh countdown.
            if (isHotspotDisconnectTimer) {
                Log.d("HotSpot", "disable");
                isHotspotDisconnectTimer = false;
                isHotspotShouldWork = false;
                wifiHelper.disconnectHotspot();

            }
        }
    };
}
