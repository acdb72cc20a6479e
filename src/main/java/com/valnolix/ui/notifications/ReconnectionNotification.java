/*
 * Shows a single ongoing notification while the connection is being re-established, with an
 * indeterminate progress bar and a retry count. The builder is created once and reused. Each
 * doNotification call increments the count and reposts under the same tag and id, replacing the
 * previous notification. cancelNotification removes it and resets the count.
 */
package com.valnolix.ui.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.valnolix.R;
import com.valnolix.core.BluetoothApplication;
import com.valnolix.ui.items.AlarmItem;
import com.valnolix.utils.SharedPreferencesHelper;

public class ReconnectionNotification {

    private static final String TAG = ReconnectionNotification.class.getSimpleName();
    private NotificationManager mNotificationManager;
    private String mNotificationTitle, mNotificationMessage;
    private Notification.Builder mNotificationBuilder;
    private int mNumberOfRetry;
    private AlarmItem mAlarmItem = AlarmItem.PROXIMITY;
    private SharedPreferencesHelper mSharedHelper;


    public ReconnectionNotification(Context context) {

        mSharedHelper = ((BluetoothApplication)context.getApplicationContext()).getSharedPreferencesHelper();

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationTitle = context.getString(R.string.connection_lost);
        mNotificationMessage = context.getString(R.string.reconnection_automatically);
        mNotificationBuilder = new Notification.Builder(context)
                .setSmallIcon(mAlarmItem.getDrawableId())
                .setContentTitle(mNotificationTitle)
                .setOngoing(true);
        mNumberOfRetry = 0;
    }

    public void doNotification() {
        // The counter starts at 0, so the first call shows 1; only cancelNotification resets it.
        mNumberOfRetry++;

        mNotificationBuilder.setContentTitle(mNotificationTitle)
                .setProgress(0, 0, true)
                .setNumber(mNumberOfRetry);
        // The builder is reused, so the sound is set on every call: none while snoozed.
        mNotificationBuilder.setSound(mSharedHelper.isSnooze() ? null : mAlarmItem.getSoundUri());
        mNotificationBuilder.setVibrate(AlarmItem.VIBRATE_ALARM)
                .setContentText(mNotificationMessage);

        // The tag together with id 2 identifies this notification, so cancelNotification must use
        // the same pair.
        mNotificationManager.notify(TAG, 2, mNotificationBuilder.build());

    }

    public void cancelNotification() {
        mNumberOfRetry = 0;
        mNotificationManager.cancel(TAG, 2);
    }
}
