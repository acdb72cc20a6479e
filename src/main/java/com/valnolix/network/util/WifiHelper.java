package com.valnolix.network.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Joins the WiFi network a client sends, and opens or closes this device's own hotspot.
 */
public class WifiHelper {

    private static final String TAG = WifiHelper.class.getSimpleName();

    public enum NetworkType {
        WEP, WPA, OPEN
    }

    private WifiManager wifiManager;
    private WifiManager.LocalOnlyHotspotReservation hotspotReservation;

    public WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Adds the network to the configured ones and switches to it. Any type other than WEP or WPA
     * joins as an open network.
     */
    public void connect(String ssid, String password, NetworkType networkType) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted(ssid);
        if (networkType == NetworkType.WPA) {
            config.preSharedKey = quoted(password);
        } else if (networkType == NetworkType.WEP) {
            config.wepKeys[0] = quoted(password);
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = wifiManager.addNetwork(config);
        Log.d(TAG, "connect " + ssid + " id " + networkId);
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }

    /**
     * Opens a local hotspot; the reservation is kept until disconnectHotspot closes it.
     */
    public void enableWifiPoint() {
        wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
            @Override
            public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                hotspotReservation = reservation;
            }

            @Override
            public void onFailed(int reason) {
                Log.d(TAG, "hotspot failed " + reason);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    public void disconnectHotspot() {
        if (hotspotReservation != null) {
            hotspotReservation.close();
            hotspotReservation = null;
        }
    }

    private static String quoted(String value) {
        return "\"" + value + "\"";
    }
}
