/*
 * Posts one system notification per distinct alarm and plays the alarm's sound on repeat unless
 * the selected device is snoozed. Everything is cleared on request or when the user dismisses a
 * notification. showNotification records each shown alarm in mEvents, and the alarm's list index
 * doubles as the notification id. clear empties that list, stops the sound, cancels all
 * notifications and opens a 15-second window in which new alarms are ignored. The media player is
 * shared: each new alarm stops any playing sound before starting its own, and stopSound raises a
 * flag that ends the repeat loop.
 */
package com.valnolix.ui.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;

import com.valnolix.core.BluetoothApplication;
import com.valnolix.ui.activities.DashboardActivity;
import com.valnolix.ui.items.AlarmItem;
import com.valnolix.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class EventNotification {
    private final static String TAG = EventNotification.class.getSimpleName();

    private final static String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";

    private Context context;

    private Context mContext;
    private List<AlarmItem> mEvents;
    private NotificationManager mNotificationManager;
    private MediaPlayer mediaPlayer;

    /**
     * Holds the time of the last clear(); it stays 0 until the first clear, so the quiet window
     * never blocks before then.
     */
    private long clearedTime;
    private final static long CLEAR_DELAY = 15000;

    private boolean stopFlag;
    private SharedPreferencesHelper mSharedHelper;

    public EventNotification(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mEvents = new ArrayList<>();
        mSharedHelper = ((BluetoothApplication)context.getApplicationContext()).getSharedPreferencesHelper();
        this.context = context;
    }

    public void clear() {
        clearedTime = System.currentTimeMillis();

        stopSound();

        mNotificationManager.cancelAll();
        mEvents.clear();
    }

    public void showNotification(AlarmItem alarmItem) {
        // An alarm already in mEvents is not posted again, and nothing is posted within
        // CLEAR_DELAY of the last clear: cleared at t=100000, a call at t=110000 gives 95000 >
        // 100000, which is false, so the alarm is skipped.
        if (!mEvents.contains(alarmItem) && System.currentTimeMillis() - CLEAR_DELAY > clearedTime) {
            Notification.Builder builder = new Notification.Builder(mContext);
            Intent resultIntent = new Intent(mContext, DashboardActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentTitle(alarmItem.getTitle()).
                    setContentText(alarmItem.getMessage())
                    .setSmallIcon(alarmItem.getDrawableId())
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(resultPendingIntent);



            builder.setVibrate(AlarmItem.VIBRATE_ALARM);
            // isSnooze reads the per-device preferences, so
            // SharedPreferencesHelper.deviceIndividualSharedPreferences must have been called
            // first.
            if (!mSharedHelper.isSnooze()) {
                stopSound();
                playSound(alarmItem);
            }
            // The alarm is added before indexOf runs, so its list position (0 for the first alarm)
            // becomes both the notification id and the delete-intent request code.
            mEvents.add(alarmItem);
            builder.setDeleteIntent(createOnDismissedIntent(context, mEvents.indexOf(alarmItem)));

            alarmItem.setLastTimeUpdate(System.currentTimeMillis());
            mNotificationManager.notify(TAG, mEvents.indexOf(alarmItem), builder.build());
        }
    }

    private void playSound(AlarmItem alarmItem) {
        stopFlag = false;
        mediaPlayer = MediaPlayer.create(context, alarmItem.getSoundUri());
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            static final int REPEAT = 60;
            int repeatCount = 0;

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Replays the sound up to 60 more times after the first play, stopping early once
                // stopSound sets stopFlag.
                if (repeatCount < REPEAT && !stopFlag) {
                    mediaPlayer.start();
                    repeatCount++;
                }
            }
        });
    }

    private void stopSound() {
        if (mediaPlayer != null) {
            stopFlag = true;
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private PendingIntent createOnDismissedIntent(Context context, int notificationId) {

        Intent intent = new Intent(NOTIFICATION_DELETED_ACTION);

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context.getApplicationContext(),
                        notificationId, intent, 0);
        context.registerReceiver(receiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));

        return pendingIntent;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clear();

            context.unregisterReceiver(this);
        }
    };
}
