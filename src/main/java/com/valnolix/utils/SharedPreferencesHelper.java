/*
 * Reads and writes app settings in two stores: global values live in the default shared
 * preferences, and per-device values live in a preferences file named by the device address.
 * deviceIndividualSharedPreferences selects the per-device file and must run before any per-device
 * getter or setter; until then the field is null and those methods fail. Writes use apply, so they
 * are queued for asynchronous commit.
 */
package com.valnolix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valnolix.core.BluetoothApplication;

public class SharedPreferencesHelper implements SharedPreferencesEntity {
    private SharedPreferences defaultSharedPreferences;
    private SharedPreferences individualSharedPreferences;
    private BluetoothApplication application;
    private boolean demo;

    public SharedPreferencesHelper(Context context) {
        super();
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        application = (BluetoothApplication) context.getApplicationContext();
    }


    public void setProximitySecond(float numberOfSecond){
        defaultSharedPreferences.edit().putFloat(PROXIMITY_SECOND, numberOfSecond).apply();
    }

    public float getProximitySecond(){
        // Defaults to 0 seconds when never set.
        return defaultSharedPreferences.getFloat(PROXIMITY_SECOND, 0);
    }


    public long getMaxMinutesAlert() {
        // Defaults to 0 when unset.
        return defaultSharedPreferences.getLong(MAXIMUM_NUMBER_OF_MINUTES_ALERT, 0);
    }

    public long getDelayBetweenAlerts() {
        return defaultSharedPreferences.getLong(DELAY_BETWEEN_CONSECUTIVE_ALERTS, 0);
    }

    public void setBuildVersion(String buildVersion) {
        defaultSharedPreferences.edit().putString(BUILD_VERSION, buildVersion).apply();
    }

    public String getBuildVersion() {
        return defaultSharedPreferences.getString(BUILD_VERSION, null);
    }

    public void deviceIndividualSharedPreferences(String deviceAddress) {
        demo = false;
        individualSharedPreferences = application.getSharedPreferences(deviceAddress, Context.MODE_PRIVATE);
    }

    public void setName(String name) {
        individualSharedPreferences.edit().putString(NAME, name).apply();
    }

    public String getName() {
        // Falls back to the demo name when demo is set, otherwise to the default device name.
        return individualSharedPreferences.getString(NAME, demo ? DEFAULT_DEMO_NAME : DEFAULT_DEVICE_NAME);
    }

    /**
     * Reads another device's name without switching the selected file, and returns null when that
     * device has no saved name.
     */
    public String getName(String address) {
        SharedPreferences byAddressSharedPreferences = application.getSharedPreferences(address, Context.MODE_PRIVATE);
        return byAddressSharedPreferences.getString(NAME, null);
    }

    public void setOrientation(boolean enabledOrientation) {
        individualSharedPreferences.edit().putBoolean(ORIENTATION, enabledOrientation).apply();
    }

    public boolean getOrientation() {
        return individualSharedPreferences.getBoolean(ORIENTATION, true);
    }

    public void setActivity(boolean enabledActivity) {
        individualSharedPreferences.edit().putBoolean(ACTIVITY, enabledActivity).apply();
    }


    public void setLED(boolean enabledLed) {
        individualSharedPreferences.edit().putBoolean(LED, enabledLed).apply();
    }

    public boolean isLED() {
        return individualSharedPreferences.getBoolean(LED, false);
    }



    public boolean getActivity() {
        return individualSharedPreferences.getBoolean(ACTIVITY, false);
    }

    public boolean getProximity() {
        return individualSharedPreferences.getBoolean(PROXIMITY, true);
    }

    public void setBattery(boolean enabledBattery) {
        individualSharedPreferences.edit().putBoolean(BATTERY, enabledBattery).apply();
    }

    public boolean getBattery() {
        return individualSharedPreferences.getBoolean(BATTERY, true);
    }

    public boolean isSnooze() {
        // With no snooze start stored, the device is not snoozed, whatever the duration setting.
        if (!individualSharedPreferences.contains(SNOOZE_TIMESTAMP)) {
            return false;
        }

        long now = System.currentTimeMillis();
        long timestamp = individualSharedPreferences.getLong(SNOOZE_TIMESTAMP, 0);
        long snoozeDuration = getSnoozeDuration();

        // Snooze ends one second early: with a 10000 ms duration, 8500 ms elapsed gives 9500 <
        // 10000, so still snoozed, while 9000 ms elapsed gives 10000, so not snoozed.
        return ((now - timestamp) + 1000 < snoozeDuration);
    }

    public long getSnoozeDuration() {
        // The stored id indexes DURATION_VALUES directly, so it must be between 0 and 6, or this
        // throws ArrayIndexOutOfBoundsException.
        return DURATION_VALUES[getDurationId()];
    }

    public int getDurationId() {
        return individualSharedPreferences.getInt(SNOOZE_DURATION_ID, DEFAULT_SNOOZE_DURATION_ID);
    }

    /**
     * Returns the currently selected per-device store, which is null until a device is selected.
     */
    public SharedPreferences getIndividualSharedPreferences() {
        return individualSharedPreferences;
    }
}
