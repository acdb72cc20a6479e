/*
 * Pairs a UUID with a byte array and turns them into a JSON object. The bytes are written as text
 * by Arrays.toString, so {5} becomes "[5]". The one-argument constructor fills in the UUID that
 * UUIDs.getUuid returns for DISCONNECT.
 */
package com.valnolix.model;

import android.util.Log;

import com.valnolix.utils.UUIDs;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiMessage {

    private static String key_uuid = "uuid";
    private static String key_value = "value";

    private UUID uuid;
    private byte[] value;

    public WifiMessage(UUID uuid, byte[] value) {
        this.uuid = uuid;
        this.value = value;
    }

    public WifiMessage(byte[] value) {
        this.uuid = UUIDs.getUuid(UUIDs.DISCONNECT);
        this.value = value;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        // putOpt leaves the key out entirely when the value is null.
        object.putOpt(key_uuid, uuid);
        Log.d("Byte", value.toString());
        object.putOpt(key_value, Arrays.toString(value));
        Log.d("DataVal", object.toString());

        return object;
    }
}
