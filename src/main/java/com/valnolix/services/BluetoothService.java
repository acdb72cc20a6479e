/*
 * A bound service that drives the application's current Bluetooth Mode and keeps a foreground
 * notification while that mode runs. Clients bind, call setMode, then call startMode.
 * foregroundStart shows the ongoing notification and subscribes an observer that turns each alarm
 * from the mode's observable into an event notification. Stopping the mode, removing the task or
 * destroying the service drops the foreground state and unsubscribes. dashboardActivityDestroyed
 * blocks foregroundStart after a stop until the next setMode.
 */
package com.valnolix.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.valnolix.R;
import com.valnolix.bluetooth.observers.event.EventNotificationObservable;
import com.valnolix.bluetooth.observers.event.EventNotificationObserver;
import com.valnolix.bluetooth.strategy.Mode;
import com.valnolix.core.BluetoothApplication;
import com.valnolix.ui.activities.DashboardActivity;
import com.valnolix.ui.items.AlarmItem;
import com.valnolix.ui.notifications.EventNotification;

public class BluetoothService extends Service {

    private final IBinder binder = new BluetoothBinder();
    private EventNotificationObservable eventNotificationObservable;
    private EventObserver eventObserver;
    private EventNotification eventNotification;

    private BluetoothApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        eventNotification = new EventNotification(getApplicationContext());
        application = (BluetoothApplication) getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Swiping the app away from recents stops the mode, clears it on the application and ends the
     * service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopCurrentMode();
        application.setMode(null);
        stopSelf();
    }

    @Override
    public boolean stopService(Intent name) {
        foregroundStop();
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        // Skips the teardown and the flag reset when no mode is set, such as after onTaskRemoved
        // has already cleared it.
        if (application.getCurrentMode() != null) {
            stopCurrentMode();
        }
        super.onDestroy();
    }

    /**
     * newMode must be non-null. The observable is read back from the application after the mode is
     * stored, so foregroundStart subscribes to this mode, and clearing the flag re-enables
     * foregroundStart.
     */
    public void setMode(Mode newMode) {
        application.setMode(newMode);
        application.getSharedPreferencesHelper().deviceIndividualSharedPreferences(newMode.getAddress());
        dashboardActivityDestroyed = false;
        eventNotificationObservable = application.getCurrentMode().getEventNotificationObservable();
    }

    public void startMode() {
        application.getCurrentMode().onStart();
    }

    public void stopCurrentMode() {
        if (application.getCurrentMode() != null) {
            application.getCurrentMode().onStop();
        }
        // Set even when no mode exists, so a later foregroundStart does nothing until setMode runs
        // again.
        dashboardActivityDestroyed = true;
        foregroundStop();
        application.setCloseCalibrationFlag(false);
    }

    private boolean dashboardActivityDestroyed;

    public class BluetoothBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public void foregroundStop() {
        stopForeground(true);
        // Both must exist, because the observer is only created in foregroundStart;
        // eventNotification.clear() runs only in that case.
        if (eventNotificationObservable != null && eventObserver != null) {
            eventNotificationObservable.removeObserver(eventObserver);
            eventNotification.clear();
        }
    }

    public void foregroundStart() {
        if (!dashboardActivityDestroyed) {
            eventObserver = new EventObserver();
            Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());
            Intent startIntent = new Intent(getApplicationContext(), DashboardActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
            // REORDER_TO_FRONT brings an existing dashboard forward instead of stacking another
            // one.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 1, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            notificationBuilder.setContentTitle(getString(R.string.title_running));
            notificationBuilder.setContentText(getString(R.string.message_running));
            Notification notification = notificationBuilder.build();
            startForeground(1, notification);
            // Null when setMode has not run, so the notification is shown but no alarms are
            // forwarded.
            if (eventNotificationObservable != null) {
                eventNotificationObservable.addObserver(eventObserver);
            }
        }
    }

    private class EventObserver implements EventNotificationObserver {
        @Override
        public void updateAlarm(AlarmItem alarmItem) {
            eventNotification.showNotification(alarmItem);
        }
    }

}
