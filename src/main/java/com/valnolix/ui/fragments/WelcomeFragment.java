/*
 * Start screen that switches the Bluetooth adapter on when it is created and mirrors the adapter
 * state in an icon: the blue image when on, the plain image when off, and blinking every 200 ms
 * while turning on or off. A receiver registered between onResume and onPause follows adapter
 * state broadcasts; it enables the connect button on STATE_ON and disables it on the other states.
 * Tapping the icon toggles the adapter, and tapping the button reports DEVICE mode through the
 * callback given to setModeCallback; TV builds report it on every resume without a tap. When the
 * application's restart flag is set, resuming cycles the adapter off and back on once.
 */
package com.valnolix.ui.fragments;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnolix.R;
import com.valnolix.core.BluetoothApplication;
import com.valnolix.ui.callbacks.ModeEnum;
import com.valnolix.ui.callbacks.OnChangeModeListener;

public class WelcomeFragment extends Fragment {

    /**
     * Main-thread handler that drives the blinking icon; onIndicator, offIndicator and onDestroy
     * remove its pending posts.
     */
    private Handler handler;
    private enum BluetoothIndicatorState {
        ON, OFF, FLASHING
    }
    /**
     * Null until the first flash; ON and OFF stop the blink only when this field says FLASHING.
     */
    private BluetoothIndicatorState bluetoothIndicatorState;
    private BluetoothApplication application;
    private ImageView bluetoothIcon;
    private Button deviceMode;
    private View.OnClickListener listener;
    private OnChangeModeListener modeCallback;
    /**
     * Swaps the two icon images and reposts itself every 200 ms, so one full blink takes 400 ms;
     * it keeps running until removeCallbacks is called.
     */
    private Runnable bluetoothIndicatorCommand = new Runnable() {

        // Whether the blue (on) image is currently shown
        boolean onBluetoothState;

        @Override
        public void run() {
            if (onBluetoothState) {
                bluetoothIcon.setImageResource(R.drawable.icon_bluetooth);
                onBluetoothState = false;
            } else {
                bluetoothIcon.setImageResource(R.drawable.icon_bluetooth_blue);
                onBluetoothState = true;
            }
            handler.postDelayed(this, 200);
        }
    };

    public void setModeCallback(OnChangeModeListener modeCallback) {
        // The callback is used without a null check in onResume on TV and in the click listener,
        // so it must be set before the fragment resumes.
        if (modeCallback == null) Log.d("null", "onCreate setModeCallback");
        this.modeCallback = modeCallback;
    }

    private BluetoothAdapter bluetoothAdapter;
    private final BroadcastReceiver bluetoothStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            if (intent.getAction().equals(
                    BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields Integer.MIN_VALUE, which matches no case and is ignored.
                int intExtra = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        Integer.MIN_VALUE);

                // Both transitional states flash the icon and disable the button; only STATE_ON
                // enables it.
                switch (intExtra) {
                    case BluetoothAdapter.STATE_ON:
                        setBluetoothIndicator(BluetoothIndicatorState.ON);
                        deviceMode.setEnabled(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        setBluetoothIndicator(BluetoothIndicatorState.FLASHING);
                        deviceMode.setEnabled(false);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        setBluetoothIndicator(BluetoothIndicatorState.OFF);
                        deviceMode.setEnabled(false);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        setBluetoothIndicator(BluetoothIndicatorState.FLASHING);
                        deviceMode.setEnabled(false);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here on the main thread, so its posts run on the UI thread, where the icon can
        // be changed.
        handler = new Handler();
        // Also stores bluetoothAdapter, which every later adapter call in this class relies on.
        checkBluetoothState();
        listener = new ChooseListener();
        application = (BluetoothApplication) getActivity()
                .getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so adapter changes made while paused are
        // not seen; the bluetoothState() call right after resynchronises the icon.
        getActivity().registerReceiver(bluetoothStateChangedReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        bluetoothState();
        // TV builds skip the welcome choice and report DEVICE mode on every resume.
        if (getResources().getBoolean(R.bool.is_tv))
            modeCallback.onModeChange(ModeEnum.DEVICE);
        // During a restart the button keeps its current state until the STATE_ON broadcast enables
        // it; otherwise it is enabled right away, whatever the adapter state.
        if (!restartBLE()) {
            deviceMode.setEnabled(true);
        }
        // The flag is cleared at once, so a restart is scheduled for this resume only.
        application.setRestartBLE(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(bluetoothStateChangedReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A blink that is still running would otherwise repost itself forever.
        handler.removeCallbacks(bluetoothIndicatorCommand);
    }

    /**
     * When the application asks for it, schedules an off-then-on cycle: at 1 s the adapter is
     * disabled if it is on, and at 5 s enabled if it is off. E.g. starting on, it goes off at 1 s
     * and on again at 5 s; starting off, the 1 s step does nothing and the 5 s step turns it on.
     * Returns whether the cycle was scheduled.
     */
    private boolean restartBLE() {
        if (application.isRestartBLE()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bluetoothAdapter.isEnabled()) {
                        switchBluetoothAdapter();
                    }
                }
            }, 1000L);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!bluetoothAdapter.isEnabled()) {
                        switchBluetoothAdapter();
                    }
                }
            }, 5000L);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes the icon after returning from another activity, as the adapter may have
        // changed meanwhile.
        bluetoothState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container,
                false);
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        bluetoothIcon = (ImageView) view
                .findViewById(R.id.fragment_welcome_iv_bluetooth_switcher);
        deviceMode = (Button) view.findViewById(R.id.welcome_bt_connect);
        bluetoothIcon.setOnClickListener(listener);
        deviceMode.setOnClickListener(listener);
        TextView version = (TextView) view.findViewById(R.id.welcome_version);
        version.setText("monBridge version " + ((BluetoothApplication) getActivity().getApplication()).getSharedPreferencesHelper().getBuildVersion());

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Asks the adapter to turn on if it is off, then makes the calling thread wait 2 seconds
     * before onCreate continues; the icon is set later, from onResume.
     */
    private void checkBluetoothState() {
        bluetoothAdapter = ((BluetoothApplication) getActivity()
                .getApplicationContext()).getBluetoothAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the icon from the adapter's current state without flashing, which also stops any
     * running blink.
     */
    private void bluetoothState() {
        if (bluetoothAdapter.isEnabled()) {
            setBluetoothIndicator(BluetoothIndicatorState.ON);
        } else {
            setBluetoothIndicator(BluetoothIndicatorState.OFF);
        }
    }

    private void setBluetoothIndicator(BluetoothIndicatorState state) {
        switch (state) {
            case OFF:
                offIndicator();
                break;
            case ON:
                onIndicator();
                break;
            case FLASHING:
                flashIndicator();
                break;

            default:
                break;
        }
    }

    /**
     * Each call posts the blink runnable again; the state is recorded so the next ON or OFF knows
     * to remove it.
     */
    private void flashIndicator() {
        handler.post(bluetoothIndicatorCommand);
        bluetoothIndicatorState = BluetoothIndicatorState.FLASHING;
    }

    private void onIndicator() {
        bluetoothIcon.setImageResource(R.drawable.icon_bluetooth_blue);
        if (bluetoothIndicatorState == BluetoothIndicatorState.FLASHING) {
            handler.removeCallbacks(bluetoothIndicatorCommand);
            bluetoothIndicatorState = BluetoothIndicatorState.ON;
        }

    }

    private void offIndicator() {
        bluetoothIcon.setImageResource(R.drawable.icon_bluetooth);
        if (bluetoothIndicatorState == BluetoothIndicatorState.FLASHING) {
            handler.removeCallbacks(bluetoothIndicatorCommand);
            bluetoothIndicatorState = BluetoothIndicatorState.OFF;
        }
    }

    /**
     * enable() and disable() only start the change; the result arrives later as a state-changed
     * broadcast that the receiver handles.
     */
    private void switchBluetoothAdapter() {
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        } else {
            bluetoothAdapter.enable();
        }
    }

    private class ChooseListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_welcome_iv_bluetooth_switcher:
                    switchBluetoothAdapter();
                    break;
                case R.id.welcome_bt_connect:
                    modeCallback.onModeChange(ModeEnum.DEVICE);
                    break;
                default:
                    break;
            }
        }
    }
}
