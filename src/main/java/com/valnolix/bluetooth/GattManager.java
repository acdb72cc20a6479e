/*
 * Keeps one Bluetooth LE connection to a device and relays its readings to a local TCP server that
 * is announced by UDP broadcast. The public connect, disconnect and reconnect calls only post
 * messages to a handler, which opens or closes the shared gatt on the handler's thread; gatt is
 * guarded by this instance's lock. Once connected, the callback discovers services, enables
 * accelerometer notifications and writes the accelerometer config; each accelerometer update then
 * counts toward a battery, RSSI, device info and accelerometer read chain. TCP text commands set
 * LED flags or carry Wi-Fi credentials, and status changes go to the device's connection
 * observable.
 */
package com.valnolix.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valnolix.R;
import com.valnolix.bluetooth.observers.battery.BatteryObservable;
import com.valnolix.bluetooth.observers.connection.ConnectionObservable;
import com.valnolix.bluetooth.observers.connection.ConnectionStatus;
import com.valnolix.bluetooth.observers.signal.SignalObservable;
import com.valnolix.bluetooth.strategy.Device;
import com.valnolix.core.BluetoothApplication;
import com.valnolix.network.ServerManager;
import com.valnolix.network.core.BaseUdpMessage;
import com.valnolix.network.core.TcpServer;
import com.valnolix.network.core.UdpBroadcaster;
import com.valnolix.network.core.UdpDeviceModel;
import com.valnolix.network.model.WifiNetwork;
import com.valnolix.network.util.WifiHelper;
import com.valnolix.utils.SharedPreferencesHelper;
import com.valnolix.utils.UUIDs;

import java.util.UUID;

import org.json.JSONException;

public class GattManager {

	private BluetoothApplication context;
	private Device device;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * LED flags are set by LEDOn and LEDOff and acted on at the next accelerometer update; write
	 * is cleared by those setters and set again after one completed write.
	 */
	private boolean LEDOn, LEDOff, write;
	/**
	 * Counts accelerometer updates between battery reads; it is static, so it is shared by every
	 * instance.
	 */
	private static int count;
	private final Handler handler;
	private BluetoothGatt gatt;
	private ServerManager serverManager;
	/**
	 * Written to the accelerometer config once the notification descriptor write succeeds.
	 */
	private static final byte[] VALUE_ENABLE_ACCELEROMETER = new byte[] {3};
	private UdpBroadcaster broadcaster;
	private BluetoothGattCallback bluetoothGattCallback;
	private SignalObservable signalObservable;
	private BatteryObservable batteryObservable;
	private ConnectionObservable connectionObservable;
	private WifiHelper wifiHelper;
	private String monBridgeVersion;

	public GattManager(Device device, Context context) {
		// The application context must be a BluetoothApplication or this cast throws.
		this.context = (BluetoothApplication) context.getApplicationContext();

		this.device = device;
		handler = new GattHandler();
		serverManager = new ServerManager();
		// The listener is installed now, but startServer runs last, after the broadcaster and
		// observables the listener uses are assigned.
		serverManager.init(new ConnectionListener());
		this.context.setServerManager(serverManager);
		wifiHelper = new WifiHelper(context);

		// TV builds turn Wi-Fi off and back on before broadcasting starts.
		if (context.getResources().getBoolean(R.bool.is_tv)) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
			wifiManager.setWifiEnabled(true);
		}

		// The announcement is broadcast every 2000 ms on UDP port 4445.
		final long broadcastInterval = 2000; // 2 seconds
		final int broadcastPort = 4445;
		broadcaster = new UdpBroadcaster(context, broadcastInterval, broadcastPort);

		connectionObservable = device.getConnectionObservable();
		batteryObservable = device.getBatteryObservable();
		signalObservable = device.getSignalObservable();
		bluetoothGattCallback = new DeviceGattCallback();

		SharedPreferencesHelper sp = this.context.getSharedPreferencesHelper();
		monBridgeVersion = sp.getBuildVersion();

		serverManager.startServer();
	}

	/**
	 * Must run before connect, because the handler's connect dereferences bluetoothAdapter.
	 */
	public void init() {
		bluetoothAdapter = context.getBluetoothAdapter();
		bluetoothAdapter.cancelDiscovery();
	}

	public void connect() {
		handler.sendEmptyMessage(GattHandler.CONNECT);
	}

	/**
	 * The TCP server stops at once on the caller's thread, while the gatt is closed later on the
	 * handler's thread.
	 */
	public void disconnect() {
		serverManager.stopTcpServer();
		handler.sendEmptyMessage(GattHandler.DISCONNECT);
	}

	/**
	 * Returns false when a reconnect was posted and true when nothing was done, because the
	 * adapter is null before init or after a DISCONNECT.
	 */
	public boolean reconnect() {
		boolean reconnect = true;
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
			handler.sendEmptyMessage(GattHandler.RECONNECT);
			reconnect = false;
		}
		return reconnect;
	}

	/**
	 * Uses write-without-response and returns whether gatt accepted the write, or false with no
	 * gatt; services must already be discovered, as the lookup result is dereferenced directly.
	 */
	public synchronized boolean writeCharacteristic(int serviceUuid, int characteristicUuid, byte[] value) {
		if (gatt == null) {
			return false;
		}
		BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		characteristic.setValue(value);
		return gatt.writeCharacteristic(characteristic);
	}

	public synchronized void readCharacteristic(int serviceUuid, int characteristicUuid) {
		if (gatt == null) {
			return;
		}
		BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
		gatt.readCharacteristic(characteristic);
	}

	/**
	 * Turns on local notification delivery, then writes the descriptor so the peer sends them;
	 * onDescriptorWrite continues setup from there.
	 */
	public synchronized void notificationCharacteristic(int serviceUuid, int characteristicUuid, boolean enable) {
		if (gatt == null) {
			return;
		}
		BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
		gatt.setCharacteristicNotification(characteristic, enable);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUIDs.getUuid(UUIDs.DESCRIPTOR));
		descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
	}

	private BluetoothGattCharacteristic getCharacteristic(int serviceUuid, int characteristicUuid) {
		BluetoothGattService service = getService(serviceUuid);
		return service.getCharacteristic(UUIDs.getUuid(characteristicUuid));
	}

	private BluetoothGattService getService(int serviceUuid) {
		return gatt.getService(UUIDs.getUuid(serviceUuid));
	}

	/**
	 * Handler() binds to the Looper of the thread that constructs GattManager, so that thread must
	 * have one.
	 */
	@SuppressLint("HandlerLeak")
	private class GattHandler extends Handler {

		public static final int CONNECT = 0x01;
		public static final int DISCONNECT = 0x02;
		public static final int RECONNECT = 0x03;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The device is marked connected as soon as connectGatt is requested, before the link
			// is up.
			case CONNECT:
				connect();
				if (device != null) {
					device.setConnected(true);
				}
				break;

			// Clearing bluetoothAdapter makes the later STATE_DISCONNECTED callback report
			// DISCONNECTED instead of RECONNECT, and init must run again before connecting.
			case DISCONNECT:
				disconnect();
				if (device != null) {
					device.setConnected(false);
				}

				if (bluetoothAdapter != null) {
					bluetoothAdapter.cancelDiscovery();
				}
				bluetoothAdapter = null;
				break;

			// TCP clients are told first, then the old gatt is closed and a new connection opened.
			case RECONNECT:
				Log.d("stopServer", System.currentTimeMillis() + " reconnect");
				serverManager.sendReconnect();
				disconnect();
				connect();
				if (device != null) {
					device.setConnected(true);
				}
				break;

			default:
				break;
			}
		}

		/**
		 * autoConnect is false, so the connection attempt runs once instead of waiting for the
		 * device to appear.
		 */
		public void connect() {
			gatt = bluetoothAdapter.getRemoteDevice(device.getAddress()).connectGatt(context, false,
					bluetoothGattCallback);
		}

		private void disconnect() {
			// Takes the same lock as the synchronized read and write methods, so they never use
			// gatt while it is being closed.
			synchronized (GattManager.this) {
				if (gatt != null) {
					serverManager.stopTcpServer();
					gatt.disconnect();
					gatt.close();
					gatt = null;
				}
			}
		}
	}

	public class DeviceGattCallback extends BluetoothGattCallback {
		/**
		 * Becomes true after the first battery read on a connection; until then read values are
		 * not forwarded to the server.
		 */
		private boolean firstStart;

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			signalObservable.setRssi(rssi);
			serverManager.sendMessage(UUIDs.getUuid(UUIDs.RSSI_INFO), rssi);
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					firstStart = false;
					// 31 makes the first accelerometer update raise count to 32, which is over 30,
					// so the battery is read at once.
					count = 31;
					callbackConnected();
					connectionObservable.setStatus(ConnectionStatus.CONNECTED);
					break;

				case BluetoothProfile.STATE_DISCONNECTED:
					// A non-null adapter means no DISCONNECT was requested, so the drop is
					// reported as RECONNECT.
					if (bluetoothAdapter != null) {
						callbackReconnect();
					} else {
						callbackDisconnected();
					}
					break;

				default:
					bluetoothAdapter.cancelDiscovery();
					reconnect();
					break;
				}
			} else {
				// Any non-success status is reported as a reconnect.
				bluetoothAdapter.cancelDiscovery();
				callbackReconnect();
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);

			// While write is false, any completed write, including the accelerometer config write,
			// is sent once more, and both LED flags are cleared so later updates stop writing.
			if (!write) {
				gatt.writeCharacteristic(characteristic);
				LEDOn = false;
				LEDOff = false;
				write = true;
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);

			if (firstStart) {
				serverManager.sendMessage(characteristic);
			}

			UUID uuid = characteristic.getUuid();

			if (uuid.equals(UUIDs.getUuid(UUIDs.ACCELEROMETER_DATA14))) {
				// Example: after a reset to 0, the 31st update makes count 31, which is over 30,
				// so the battery is read and count resets.
				count++;
				if (count > 30) {
					readCharacteristic(UUIDs.BATTERY_SERVICE, UUIDs.BATTERY_LEVEL);
					count = 0;
				}

				if (LEDOn) {
					// If both flags are set, both writes are issued, with 0 last.
					writeCharacteristic(0xAA60, 0xAA62, new byte[] {0x01});
				}
				if (LEDOff) {
					writeCharacteristic(0xAA60, 0xAA62, new byte[] {0x00});
				}
			}

			else if (uuid.equals(UUIDs.getUuid(UUIDs.BATTERY_LEVEL))) {
				// Only the first battery read on a connection starts the server and reports
				// SERVICE_DISCOVERED.
				if (!firstStart) {
					serverManager.startServer();
					firstStart = true;
					connectionObservable.setStatus(ConnectionStatus.SERVICE_DISCOVERED);
				}
				gatt.readRemoteRssi();
				// The first byte is read as an unsigned 8-bit value, from 0 to 255.
				int batLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				batteryObservable.setBatteryLevel(batLevel);
				readCharacteristic(UUIDs.DEVICE_INFO_SERVICE, UUIDs.DEVICE_INFO);
			}

			else if (uuid.equals(UUIDs.getUuid(UUIDs.DEVICE_INFO))) {
				readCharacteristic(UUIDs.ACCELEROMETER_SERVICE, UUIDs.ACCELEROMETER_DATA14);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				notificationCharacteristic(UUIDs.ACCELEROMETER_SERVICE, UUIDs.ACCELEROMETER_DATA14, true);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			// Notifications take the same path as reads, so the chain above runs for each
			// accelerometer update.
			onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				writeCharacteristic(UUIDs.ACCELEROMETER_SERVICE, UUIDs.ACCELEROMETER_CONFIG, VALUE_ENABLE_ACCELEROMETER);
			} else {
				// A failed descriptor write cancels discovery and asks for a reconnect.
				bluetoothAdapter.cancelDiscovery();
				reconnect();
			}
		}

		private void callbackDisconnected() {
			connectionObservable.setStatus(ConnectionStatus.DISCONNECTED);
		}

		private void callbackConnected() {
			if (gatt != null) {
				gatt.discoverServices();
			}
		}
	}

	/**
	 * Resetting write lets the next completed write be repeated once.
	 */
	public void LEDOn(boolean b) {
		LEDOn = b;
		write = false;
	}

	public void LEDOff(boolean b) {
		LEDOff = b;
		write = false;
	}

	private void callbackReconnect() {
		connectionObservable.setStatus(ConnectionStatus.RECONNECT);
	}

	private class ConnectionListener implements TcpServer.ConnectionsListener {
		/**
		 * Number of connected TCP clients; Wi-Fi is reported as disconnected only when it returns
		 * to 0.
		 */
		private int deviceCount = 0;
		private static final String LEDON = "ledon";
		private static final String LEDOFF = "ledoff";

		@Override
		public void onSocketOpened(int port) {
			Log.d("ConnectionListener", "onStartReceive");
			// The announcement carries the device address, a fixed name, the TCP port and the
			// stored build version.
			BaseUdpMessage message = new UdpDeviceModel(device.getAddress(), "Monbaby", port, monBridgeVersion);
			broadcaster.setMessage(message);
			broadcaster.start();
		}

		@Override
		public void onClientConnected(String pName) {
			deviceCount++;
			connectionObservable.setStatus(ConnectionStatus.CONNECT_WIFI);
			Log.d("Reconnect", "connect");
			Log.d("ConnectionListener", "onConnected " + pName + " " + deviceCount);
		}

		@Override
		public void onDisconnected(String pName) {
			deviceCount--;
			Log.d("Reconnect", "disconnect");
			Log.d("ConnectionListener", "onDisconnected " + pName + " " + deviceCount);
			if (deviceCount == 0) {
				connectionObservable.setStatus(ConnectionStatus.DISCONNECT_WIFI);
			} else {
				connectionObservable.setStatus(ConnectionStatus.CONNECT_WIFI);
			}
		}

		@Override
		public void onStop() {
			Log.d("ConnectionListener", "onStop");
			connectionObservable.setStatus(ConnectionStatus.DISCONNECT_WIFI);
			broadcaster.stop();
		}

		@Override
		public void messageReceived(String msg) {
			// Only the exact texts ledon and ledoff toggle LEDs, and messages containing ping are
			// ignored. Messages containing ssid are parsed as JSON, and a parse failure returns
			// without any status change.
			if (msg.equals(LEDON)) {
				LEDOn(true);
			} else if (msg.equals(LEDOFF)) {
				LEDOff(true);
			} else if (!msg.contains("ping")) {
				if (msg.contains("ssid")) {
					WifiNetwork wifiNetwork = null;
					try {
						wifiNetwork = new WifiNetwork(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (wifiNetwork == null) {
						return;
					}
					connectionObservable.setStatus(ConnectionStatus.WAITING_LOCAL_WIFI);
					device.getUiObservable().setConnectionStatus(ConnectionStatus.WAITING_LOCAL_WIFI);
					wifiHelper.connect(wifiNetwork.getSsid(), wifiNetwork.getPassword(), wifiNetwork.getNetworkType());
				}
			}
		}
	}

}
