package com.valnolix;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The phone's WiFi service for the local hotspot, which Robolectric does not play: a start is
 * answered with a reservation, and closing the reservation stops the hotspot.
 */
@Implements(WifiManager.class)
public class HostWifiManager extends ShadowWifiManager {

    @RealObject
    private WifiManager wifiManager;
    private boolean hotspotOn;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        hotspotOn = true;
        WifiManager.LocalOnlyHotspotReservation reservation =
                wifiManager.new LocalOnlyHotspotReservation(new SoftApConfiguration.Builder().build());
        handler.post(() -> callback.onStarted(reservation));
    }

    @Implementation
    protected void stopLocalOnlyHotspot() {
        hotspotOn = false;
    }

    public boolean isHotspotOn() {
        return hotspotOn;
    }
}
