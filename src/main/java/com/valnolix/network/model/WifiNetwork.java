/*
 * Parses a JSON object of Wi-Fi credentials into an SSID, a password and a WifiHelper security
 * type, all at construction; the getters only read those stored values.
 */
package com.valnolix.network.model;

import android.util.Log;

import com.valnolix.network.util.WifiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiNetwork {

    private static final String SSID = "ssid";
    private static final String PASSWORD = "password";
    private static final String NETWORK = "network";

    private String ssid;
    private String password;
    private WifiHelper.NetworkType networkType;

    /**
     * Throws JSONException if the text is not a JSON object or lacks any of the ssid, password or
     * network keys.
     */
    public WifiNetwork(String pJSONString) throws JSONException {
        Log.d("WifiNetwork", "network settings received");
        JSONObject lObject = new JSONObject(pJSONString);

        this.ssid = lObject.getString(SSID);
        this.password = lObject.getString(PASSWORD);
        String lNetworkType = lObject.getString(NETWORK);

        // Matching is exact and case-sensitive; any value other than WEP, WPA or OPEN leaves
        // networkType null instead of throwing.
        switch (lNetworkType) {
            case "WEP":
                this.networkType = WifiHelper.NetworkType.WEP;
                break;
            case "WPA":
                this.networkType = WifiHelper.NetworkType.WPA;
                break;
            case "OPEN":
                this.networkType = WifiHelper.NetworkType.OPEN;
                break;
        }
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public WifiHelper.NetworkType getNetworkType() {
        return networkType;
    }

}
