package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the Fabric SDK, which is not served here and whose crash-report service needs its
 * maker's key. It only lets the app's start run; nothing is reported anywhere.
 */
public class Fabric {

    public static void with(Context context, Crashlytics crashlytics) {
    }
}
