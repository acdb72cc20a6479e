/*
 * Dashboard screen that shows the BLE and Wi-Fi link status of the monitored device, plus battery,
 * signal, Wi-Fi strength and name in a top indicator. Connection events reach updateStatus, which
 * hops to the UI thread and updates the texts and the connectBLE/connectWIFI flags. On TV builds,
 * Wi-Fi events also restart one of two countdown timers whose ticks append the remaining time to
 * the current status text. The two flags are saved with the instance state and restored in
 * onCreate, and onResume reapplies them along with the last battery and signal values kept as
 * statics on DashboardActivity. A non-TV button dims the screen to zero brightness and back.
 */
package com.valnolix.ui.fragments;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valnolix.R;
import com.valnolix.bluetooth.observers.connection.ConnectionStatus;
import com.valnolix.core.BluetoothApplication;
import com.valnolix.ui.activities.DashboardActivity;
import com.valnolix.ui.customviews.dashboard.TabIndicator;
import com.valnolix.ui.items.AlarmItem;

public class DashboardFragment extends BaseObserverFragment implements View.OnClickListener {

    public static final String TAG = DashboardFragment.class.getName();
    /**
     * With 5 levels the Wi-Fi bar value ranges from 0 to 4.
     */
    private static final int NUMBER_OF_WIFI_LEVELS = 5;// Used to set signal level
    private static final String STATE_BLE = "state_ble";
    private static final String STATE_WIFI = "state_wifi";
    /**
     * Countdown lengths in milliseconds: 30 s before the first hotspot connection, and 5 min after
     * it or while waiting for local Wi-Fi; both tick once per second.
     */
    private final static int FIRST_DURATION = 30000;
    private final static int NOT_FIRST_DURATION = 300000;
    private final static int TIMER_STEP = 1000;
    private TabIndicator topIndicator;
    private TextView babyStatus;
    private TextView babyStatusWIFI;
    /**
     * String resource id of the Wi-Fi status currently shown; StatusTimer prefixes every countdown
     * text with it, so it must be set whenever a timer is started.
     */
    private int currentStatus;
    /**
     * Becomes true on the first CONNECTED_HOTSPOT and is never reset, which switches later waits
     * from the 30 s timer to the 5 min one.
     */
    private boolean isNotFirst;
    private WifiManager wifiManager;
    private StatusTimer firstTimer;
    private StatusTimer notFirstTimer;
    private Button btnTurnOffScreen;
    /**
     * True while the next tap should darken the screen; flips on each tap.
     */
    private boolean turnOffScreen = true;
    private boolean connectWIFI;
    /**
     * Starts true, so the BLE-connected text shows on first resume unless a saved state says
     * otherwise.
     */
    private boolean connectBLE = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // Timers are created once per fragment instance and reused; cancel() followed by start()
        // restarts a countdown from its full length.
        firstTimer = new StatusTimer(FIRST_DURATION, TIMER_STEP);
        notFirstTimer = new StatusTimer(NOT_FIRST_DURATION, TIMER_STEP);
        // Restores the flags written by onSaveInstanceState, so onResume shows the same texts
        // after the fragment is recreated.
        if (savedInstanceState != null) {
            connectBLE = savedInstanceState.getBoolean(STATE_BLE);
            connectWIFI = savedInstanceState.getBoolean(STATE_WIFI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        topIndicator = (TabIndicator) view.findViewById(R.id.fragment_dashboard_tab_indicator1);
        babyStatus = (TextView) view.findViewById(R.id.fragment_dashboard_tv_baby_status_ble);
        babyStatusWIFI = (TextView) view.findViewById(R.id.fragment_dashboard_tv_baby_status_wifi);
        // The screen-off button is shown and wired only on non-TV builds; on TV btnTurnOffScreen
        // stays null and no listener is attached to it.
        if (!getResources().getBoolean(R.bool.is_tv)) {
            btnTurnOffScreen = (Button) view.findViewById(R.id.fragment_dashboard_btn_turn_off_screen);
            btnTurnOffScreen.setVisibility(View.VISIBLE);
            btnTurnOffScreen.setOnClickListener(this);
        }
        view.findViewById(R.id.fragment_dashboard_btn_log_off).setOnClickListener(this);
        topIndicator.enableWifiIndicator();
        TextView version = (TextView) view.findViewById(R.id.dashboard_version);
        version.setText("monBridge version " + ((BluetoothApplication) getActivity().getApplication()).getSharedPreferencesHelper().getBuildVersion());

    }

    @Override
    public void onResume() {
        super.onResume();
        // The name is re-read on every return to the foreground, since updateName calls are not
        // received while the observer is removed in onPause.
        topIndicator.setName(activity.getBluetoothApplicationContext().getCurrentMode().getAddress());
        // An open TCP connection marks Wi-Fi as connected even if CONNECT_WIFI arrived while
        // paused; the flag is cleared only by DISCONNECT_WIFI, never here.
        if (activity.getBluetoothApplicationContext().getServerManager().getTcpServer().getConnections().size() > 0
                ) {
            connectWIFI = true;
        }
        // Zero means no reading has been stored yet, so the indicator is left as is; battery is a
        // percentage, e.g. 80 becomes 0.8.
        if (DashboardActivity.battery != 0f) {
            topIndicator.setBattery(DashboardActivity.battery / 100);
        }
        if (DashboardActivity.signal != 0) {
            topIndicator.setSignal(DashboardActivity.signal);
        }
        if (connectWIFI) {
            babyStatusWIFI.setText(R.string.status_connect_wifi);
        }
        if (connectBLE) {
            babyStatus.setText(R.string.status_connect_ble);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels both timers; WAITING_LOCAL_WIFI runs the 5-minute one even before isNotFirst.
        stopTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_BLE, connectBLE);
        outState.putBoolean(STATE_WIFI, connectWIFI);
    }

    @Override
    public void updateBatteryLevel(float batteryLevel) {
        // batteryLevel arrives as a percentage and the indicator takes a fraction, e.g. 45 becomes
        // 0.45; the Wi-Fi bar is refreshed only here, on battery updates.
        topIndicator.setBattery(batteryLevel / 100);
        if (wifiManager != null) {
            // The current RSSI is bucketed into NUMBER_OF_WIFI_LEVELS bands, giving 0 for the
            // weakest signal up to 4.
            int wifiLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(),
                    NUMBER_OF_WIFI_LEVELS);
            topIndicator.setWifi(wifiLevel);
        }
    }

    @Override
    public void updateSignalLevel(int rssi){
        topIndicator.setSignal(rssi);
    }

    @Override
    public void updateActivityLevel(int activityLevel) {
        // do nothing
    }

    @Override
    public void updateAwakeDetected(boolean awakeDetected) {

    }

    @Override
    public void updateBabyPosition(boolean babyBack) {

    }

    @Override
    public void updateMoveDetected(boolean moveDetected) {

    }

    @Override
    public void updateName(String name) {
        topIndicator.setName(name);
    }

    @Override
    public void updateAlarm(AlarmItem alarmItem) {
        // do nothing
    }

    @Override
    public void updateBreath(double breath) {

    }

    @Override
    public void updateDoubleActivityLevel(double sampleAlgorithmValue) {

    }

    @Override
    public void updateStatus(ConnectionStatus status) {
        // Each branch posts its view changes with runOnUiThread, so this may be called from any
        // thread; the flags are written inside the same runnables, so they stay in step with the
        // texts.
        if (status == ConnectionStatus.RECONNECT) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    babyStatus.setText(R.string.status_disconnect_ble);
                    // Losing the BLE link resets battery to 0 and signal to -120 instead of
                    // keeping stale values.
                    topIndicator.setBattery(0);
                    topIndicator.setSignal(-120);
                    babyStatus.clearComposingText();
                    connectBLE = false;
                }
            });
        }

        if (status == ConnectionStatus.SERVICE_DISCOVERED) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Once services are discovered, the last battery and signal values held on
                    // DashboardActivity are shown again.
                    topIndicator.setBattery(DashboardActivity.battery / 100);
                    topIndicator.setSignal(DashboardActivity.signal);
                    babyStatus.setText(R.string.status_connect_ble);
                    connectBLE = true;
                }
            });
        }
        if (status == ConnectionStatus.CONNECT_WIFI) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    babyStatusWIFI.setText(R.string.status_connect_wifi);
                    connectWIFI = true;
                }
            });
        }
        if (status == ConnectionStatus.DISCONNECT_WIFI) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only TV builds run a countdown. Both timers are cancelled first so that only
                    // one ticks; the 30 s timer is used until a hotspot has connected once, and
                    // the 5 min timer afterwards.
                    if (getResources().getBoolean(R.bool.is_tv)) {
                        stopTimer();
                        if (isNotFirst) {
                            notFirstTimer.start();
                        } else {
                            firstTimer.start();
                        }
                    }
                    babyStatusWIFI.setText(R.string.status_disconnect_wifi);
                    connectWIFI = false;
                    // Used in the timer text; e.g. with 75 s left, the label reads this status
                    // followed by ", 01:15 remaining".
                    currentStatus = R.string.status_disconnect_wifi;
                }
            });
        }
        if (status == ConnectionStatus.CONNECTED_HOTSPOT) {
            // This branch is TV-only; setting isNotFirst here makes every later disconnect or
            // hotspot-waiting countdown use 5 minutes.
            if (getResources().getBoolean(R.bool.is_tv)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTimer();
                        isNotFirst = true;
                        notFirstTimer.start();
                        babyStatusWIFI.setText(R.string.status_connect_hotspot);
                        // The first tick is delivered through the main-thread message queue after
                        // this runnable returns, so setting currentStatus after start() still
                        // comes before it.
                        currentStatus = R.string.status_connect_hotspot;
                    }
                });
            }
        }
        if (status == ConnectionStatus.WAITING_HOTSPOT) {
            if (getResources().getBoolean(R.bool.is_tv)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTimer();
                        if (isNotFirst) {
                            notFirstTimer.start();
                        } else {
                            firstTimer.start();
                        }
                        babyStatusWIFI.setText(R.string.status_waiting_hotspot);
                        currentStatus = R.string.status_waiting_hotspot;
                    }
                });
            }
        }
        if (status == ConnectionStatus.WAITING_LOCAL_WIFI) {
            if (getResources().getBoolean(R.bool.is_tv)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTimer();
                        notFirstTimer.start();
                        babyStatusWIFI.setText(R.string.status_waiting_local_wifi);
                        currentStatus = R.string.status_waiting_local_wifi;
                    }
                });
            }
        }
    }

    /**
     * Cancelling a timer that is not running has no effect, so this is called unconditionally on
     * pause, on destroy and before each restart.
     */
    private void stopTimer() {
        firstTimer.cancel();
        notFirstTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_dashboard_btn_log_off:
                ((DashboardActivity) getActivity()).exitDialog();
                break;
            case R.id.fragment_dashboard_btn_turn_off_screen:
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // Keep-screen-on is set on every tap, so the window stays awake whether it is
                // dimmed or not; brightness 0 darkens the panel, and BRIGHTNESS_OVERRIDE_NONE
                // hands brightness back to the system setting.
                lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                if (turnOffScreen) {
                    lp.screenBrightness = 0;
                    btnTurnOffScreen.setText(getString(R.string.turn_on_screen));
                } else {
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    btnTurnOffScreen.setText(getString(R.string.turn_off_screen));
                }
                // The changed attributes take effect only once they are written back to the
                // window.
                activity.getWindow().setAttributes(lp);
                turnOffScreen = !turnOffScreen;
                break;
            default:
                break;

        }
    }

    /**
     * Countdown that rewrites the Wi-Fi status text once per second with the remaining time;
     * onFinish does nothing, so the last tick's text stays shown.
     */
    private class StatusTimer extends CountDownTimer {

        public StatusTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, truncated; e.g. 299500 ms gives 299.
            setWifiStateText(millisUntilFinished / 1000);
        }

        @Override
        public void onFinish() {
        }

        private void setWifiStateText(long sec) {
            // E.g. 299 s splits into 4 minutes and 59 seconds, shown as "04:59 remaining" after
            // the current status text.
            long minutes = sec / 60;
            long seconds = sec % 60;
            babyStatusWIFI
                    .setText(getString(currentStatus)
                            + ", " + String.format("%02d:%02d", minutes, seconds) + " remaining");
        }
    }
}
