/*
 * Derives this device's IPv4 address and the subnet broadcast address on Wi-Fi. When WifiManager
 * reports address 0, the device is treated as the hotspot host, and getWifiApIpAddress scans the
 * wlan interfaces instead. ipToInt turns dotted text back into the same low-byte-first int that
 * WifiManager and DhcpInfo use, so getBroadcastAddress can mix both sources.
 */
package com.valnolix.network.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {

    private static final String TAG = NetworkUtil.class.getSimpleName();

    public static String getWifiIp(Context pContext) {
        String ip = null;
        WifiManager wifiMgr = (WifiManager) pContext
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (null == wifiInfo) {
            ip = null;
            Log.d(TAG,"Could not get wifi info");
        } else {
            int ipAddress = wifiInfo.getIpAddress();
            // Address 0 means there is no client connection, so the hotspot interface address is
            // used instead; the result is still null if no wlan interface has an IPv4 address.
            if (ipAddress == 0) { //Server side
                ip = getWifiApIpAddress();
            } else { //Client side
                ip =  ((ipAddress & 0xFF) + "." + ((ipAddress >>>= 8) & 0xFF)
                        + "." + ((ipAddress >>>= 8) & 0xFF) + "."
                        + ((ipAddress >>>= 8) & 0xFF));
            }
        }
        return ip;
    }

    /**
     * Returns 0 for null. Otherwise it expects four dot-separated decimal parts: fewer parts raise
     * an index error, and non-numeric parts raise NumberFormatException.
     */
    public static int ipToInt(String ipAddress) {
        int result = 0;

        if (ipAddress != null) {
            String[] ipAddressInArray = ipAddress.split("\\.");

            for (int i = 3; i >= 0; i--) {
                int ip = Integer.parseInt(ipAddressInArray[i]);
                // first octet goes into the lowest byte, last octet into the highest
                result |= ip << i * 8;
            }
        }
        return result;
    }

    public static String getWifiApIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                // Returns the first non-loopback four-byte (IPv4) address on any interface whose
                // name contains wlan, or null if there is none or the enumeration fails.
                if(intf.getName().contains("wlan")){
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();)
                    {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && (inetAddress.getAddress().length == 4))
                        {
                            Log.d(TAG, inetAddress.getHostAddress());
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * This method is used to get the broadcast address of the connected network
     * @param pContext Application Context
     * @return The broadcast address
     */
    public static InetAddress getBroadcastAddress(Context pContext) throws IOException {
        WifiManager wifi = (WifiManager) pContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null) {
            Log.d(TAG, "Could not get dhcp info");
            return null;
        }

        // If no wlan IPv4 address is found, ipToInt(null) gives 0, and the method then returns
        // 0.0.0.255.
        if(dhcp.ipAddress == 0){ //This device is the access point,
                                 // dhcp can't be used, so fall back to the wlan address and a /24 netmask
            dhcp.ipAddress = ipToInt(getWifiApIpAddress());
            dhcp.netmask = ipToInt("255.255.255.0");
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

}
