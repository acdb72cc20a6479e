/*
 * Holds preference keys, default values and snooze-duration tables as interface constants, which
 * the preferences helper inherits by implementing this interface.
 */
package com.valnolix.utils;

public interface SharedPreferencesEntity {
    String NAME = "NAME";
    String PASSWORD = "PASSWORD";
    String BREATHING = "BREATHING";
    String PROXIMITY = "PROXIMITY";
    String MOTION = "MOTION";
    String ORIENTATION = "ORIENTATION";
    String FALL = "FALL";
    String ACTIVITY = "ACTIVITY";
    String BATTERY = "BATTERY";
    String LED = "LED";
    String MAXIMUM_NUMBER_OF_MINUTES_ALERT = "MAXIMUM_NUMBER_OF_MINUTES_ALERT";
    String DELAY_BETWEEN_CONSECUTIVE_ALERTS = "DELAY_BETWEEN_CONSECUTIVE_ALERTS";
    String BUILD_VERSION = "BUILD_VERSION";
    String PREMIUM_FEATURE = "PREMIUM_FEATURE";
    String DEFAULT_DEVICE_NAME = "MONBABY";
    String DEMO = "DEMO";
    String DEFAULT_PASSWORD = "monbaby";
    String DEFAULT_DEMO_NAME = "DEMO";
    String SNOOZE_TIMESTAMP = "SNOOZE_TIMESTAMP";
    String SNOOZE_DURATION_ID = "SNOOZE_DURATION_ID";
    String NOTFIRST_RUN = "NOTFIRST_RUN";

    String PROXIMITY_SECOND = "PROXIMITY_SECOND";

    /**
     * These two arrays are parallel and are indexed by the stored snooze duration id: id 3 gives
     * the label "1 MINUTE" and 60000 milliseconds.
     */
    String[] DURATION_LABELS = new String[] { "10 SECONDS", "20 SECONDS", "30 SECONDS", "1 MINUTE", "2 MINUTES", "5 MINUTES", "10 MINUTES" };
    int[] DURATION_VALUES = new int[] { 10 * 1000, 20 * 1000, 30 * 1000, 60 * 1000, 2 * 60 * 1000, 5 * 60 * 1000, 10 * 60 * 1000 };
    /**
     * Index 0, so an unset snooze duration means 10 seconds.
     */
    int DEFAULT_SNOOZE_DURATION_ID = 0;

}
