/*
 * Bridges a mode's battery, signal and connection observables to its UI observable. Battery and
 * signal values are stored in fields and applied to the UI through a handler on the constructing
 * thread. SERVICE_DISCOVERED, CONNECT_WIFI and DISCONNECT_WIFI pass straight to the UI. RECONNECT
 * is shown through the handler, restarts the mode and starts a 15 second timer that raises a
 * proximity alarm if the status is still RECONNECT when it ends. registerObservers and
 * unregisterObservers attach and detach one shared observer.
 */
package com.valnolix.bluetooth;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.valnolix.bluetooth.observers.battery.BatteryObservable;
import com.valnolix.bluetooth.observers.battery.BatteryObserver;
import com.valnolix.bluetooth.observers.connection.ConnectionObservable;
import com.valnolix.bluetooth.observers.connection.ConnectionObserver;
import com.valnolix.bluetooth.observers.connection.ConnectionStatus;
import com.valnolix.bluetooth.observers.event.EventNotificationObservable;
import com.valnolix.bluetooth.observers.signal.SignalObservable;
import com.valnolix.bluetooth.observers.signal.SignalObserver;
import com.valnolix.bluetooth.observers.ui.UiObservable;
import com.valnolix.bluetooth.strategy.Mode;
import com.valnolix.ui.items.AlarmItem;
import com.valnolix.utils.SharedPreferencesHelper;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class Sensor {
	private float batteryLevel;
	private int rssi;
	private Observers observers = new Observers();
	private ConnectionObservable connectionObservable;
	private BatteryObservable batteryObservable;
	private SignalObservable signalObservable;
	private EventNotificationObservable eventNotificationObservable;
	private UiObservable uiObservable;
	private Handler handler;
	private SharedPreferencesHelper sharedPreferencesHelper;
	private ScheduledExecutorService executorService;
	private Mode mode;

	public Sensor(Mode mode) {
		this.mode = mode;
		batteryObservable = mode.getBatteryObservable();
		signalObservable = mode.getSignalObservable();
		connectionObservable = mode.getConnectionObservable();
		eventNotificationObservable = mode.getEventNotificationObservable();
		uiObservable = mode.getUiObservable();

		executorService = Executors.newSingleThreadScheduledExecutor();
		// Handler() binds to the constructing thread's Looper, so a Sensor must be built on a
		// thread that has one.
		handler = new ModeHandler();
		sharedPreferencesHelper = mode.getApplication().getSharedPreferencesHelper();
	}

	public void registerObservers() {
		batteryObservable.addObserver(observers);
		signalObservable.addObserver(observers);
		connectionObservable.addObserver(observers);
	}

	public void unregisterObservers() {
		batteryObservable.removeObserver(observers);
		signalObservable.removeObserver(observers);
		connectionObservable.removeObserver(observers);
	}

	private class ModeHandler extends Handler {

		public static final int BATTERY_CHANGED = 0x02;
		public static final int SIGNAL_CHANGED = 0x03;
		public static final int DISCONNECTED = 0x04;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case BATTERY_CHANGED:
				uiObservable.setBatteryLevel(batteryLevel);
				break;
			case SIGNAL_CHANGED:
				uiObservable.setSignalLevel(rssi);
				break;
			case DISCONNECTED:
				updateStatus();
				break;

			default:
				break;
			}
		}

		private void updateStatus() {
			uiObservable.setConnectionStatus(ConnectionStatus.RECONNECT);
		}
	}

	private class Observers implements BatteryObserver, SignalObserver, ConnectionObserver {
		/**
		 * Runs 15000 ms with 1000 ms ticks that do nothing; only onFinish acts.
		 */
		private CountDownTimer timer = new CountDownTimer(15 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				ConnectionStatus status = connectionObservable.getStatus();
				// The alarm fires only if no newer status replaced RECONNECT during the 15
				// seconds.
				if (status == ConnectionStatus.RECONNECT) {
					AlarmItem proximity = AlarmItem.PROXIMITY;
					proximity.setTimestamp(Calendar.getInstance().getTimeInMillis());
					uiObservable.setAlarmItem(proximity);
					eventNotificationObservable.setAlarmItem(proximity);
				}
			}
		};

		@Override
		public void update(int rssi) {
			// The handler reads the field later, so if updates come quickly only the newest value
			// may reach the UI.
			Sensor.this.rssi = rssi;
			handler.sendEmptyMessage(ModeHandler.SIGNAL_CHANGED);
		}

		@Override
		public void update(float batteryLevel) {
			Sensor.this.batteryLevel = batteryLevel;
			handler.sendEmptyMessage(ModeHandler.BATTERY_CHANGED);
		}

		@Override
		public void update(ConnectionStatus status) {
			if (status == ConnectionStatus.SERVICE_DISCOVERED || status == ConnectionStatus.CONNECT_WIFI
					|| status == ConnectionStatus.DISCONNECT_WIFI) {
				uiObservable.setConnectionStatus(status);
			}

			// The UI update is posted to the handler, while the mode restart and the timer start
			// run on the caller's thread.
			if (status == ConnectionStatus.RECONNECT) {
				handler.sendEmptyMessage(ModeHandler.DISCONNECTED);
				mode.onRestart();
				timer.start();
			}
		}
	}
}
