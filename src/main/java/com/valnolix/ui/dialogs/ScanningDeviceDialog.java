/*
 * Lists nearby Bluetooth LE devices whose advertised name contains "monbaby" in any letter case
 * and lets the user pick one to connect to. Scanning starts in onResume and stops in onPause; each
 * start also arms a 30 second timeout that, while the progress bar shows, clicks the first listed
 * device or re-arms itself if the list is empty. Results arrive through startLeScan below API 21
 * and through a BluetoothLeScanner callback otherwise; both skip addresses already listed and add
 * new devices on the UI thread. Picking a device, by hand or by timeout, stops scanning and hands
 * it to OnScanningDialogListener.onDeviceClick.
 */
package com.valnolix.ui.dialogs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnolix.R;
import com.valnolix.network.model.MonDevice;
import com.valnolix.ui.activities.ActivityBridge;
import com.valnolix.ui.adapters.DeviceAdapter;
import com.valnolix.ui.callbacks.OnScanningDialogListener;

import java.util.ArrayList;
import java.util.List;

/**
 * TargetApi(21) only silences lint for the API 21 calls; the runtime SDK_INT checks below still
 * choose the startLeScan path on earlier versions.
 */
@TargetApi(21)
public class ScanningDeviceDialog extends DialogFragment {
    private static final String KEY_LIST = "key_list";
    private static final long SCAN_PERIOD = 30 * 1000; // 30 seconds
    private static final long SEARCH_PERIOD = 24 * 60 * 60 * 1000; // 24 hours
    private BluetoothAdapter bluetoothAdapter;
    private List<MonDevice> devices;
    private DeviceAdapter deviceAdapter;
    private ListView deviceList;

    private Button startOrStop; // BUTTON - "STOP SCANNING" and "SCAN AGAIN"
    private Button cancel;
    private TextView title;
    private ProgressBar progress;
    private LinearLayout bottomGroup; // to hide cancel and stop scanning buttons

    private ActivityBridge activity;
    private Listeners listener;
    private Handler handler; // main handler
    private Runnable scanFinish; // scan finish runnable. Called when SCAN_PERIOD time has expired. After that it selects the first element in list

    /**
     * True between startBluetoothScan and stopBluetoothScan; the start/stop button reads it to
     * decide which way to toggle.
     */
    private boolean scan;
    private OnScanningDialogListener scanningDialogListener;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private API21Callback api21Callback;

    public void setOnScanningDialogListener(OnScanningDialogListener listener) {
        this.scanningDialogListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the host activity implements ActivityBridge; the bridge
        // is used only to look up stored device names when an item is picked.
        this.activity = (ActivityBridge) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDefaultAdapter returns null on hardware without Bluetooth, and the adapter is used
        // below without a check, so this dialog needs a Bluetooth-capable device.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        devices = new ArrayList<>();
        // The adapter is built over the same devices list that the scan callbacks search for
        // duplicate addresses.
        deviceAdapter = new DeviceAdapter(getActivity(), devices);
        listener = new Listeners();
        // Created in onCreate on the main thread, so the timeout runnable posted to it runs on the
        // UI thread and may touch views.
        handler = new Handler();

        scanFinish = new ScanFinish();

        if (Build.VERSION.SDK_INT >= 21) {
            mLEScanner = bluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // An empty filter list asks the scanner for every advertiser; name filtering happens
            // in API21Callback instead.
            filters = new ArrayList<>();
            api21Callback = new API21Callback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onViewCreated, which matters because starting a scan writes to the title,
        // button and progress views.
        scanBluetoothLowEnergy(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here also removes a pending timeout, so an automatic pick cannot fire while the
        // dialog is in the background.
        scanBluetoothLowEnergy(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                // empty
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_scanning_devices, container,false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deviceList = (ListView) view.findViewById(R.id.dialog_scanning_devices_lv_devices);
        startOrStop = (Button) view.findViewById(R.id.dialog_scanning_devices_bt_start_stop_scanning);
        cancel = (Button) view.findViewById(R.id.dialog_scanning_devices_bt_cancel);
        title = (TextView) view.findViewById(R.id.dialog_scanning_devices_tv_title);
        progress = (ProgressBar) view.findViewById(R.id.dialog_scanning_devices_pb_progress);
        bottomGroup = (LinearLayout) view.findViewById(R.id.dialog_scanning_bottom_group);

        deviceList.setAdapter(deviceAdapter);

        startOrStop.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
        deviceList.setOnItemClickListener(listener);
    }

    /**
     * true posts the SCAN_PERIOD timeout and starts scanning; false cancels that timeout and
     * stops. Every start or stop of a scan goes through here, which keeps the timeout paired with
     * the scan.
     */
    private void scanBluetoothLowEnergy(boolean state) {
        if (state) {
            handler.postDelayed(scanFinish, SCAN_PERIOD);
            startBluetoothScan();
        } else {
            handler.removeCallbacks(scanFinish);
            stopBluetoothScan();
        }
    }

    private void startBluetoothScan() {
        scan = true;
        title.setText("SCANNING\n FOR NEW DEVICES");
        startOrStop.setText("STOP SCANNING");
        progress.setVisibility(View.VISIBLE);
        // Below API 21 the Listeners object itself is the LeScanCallback, so stopLeScan must
        // receive that same instance.
        if (Build.VERSION.SDK_INT < 21) {
            bluetoothAdapter.startLeScan(listener);
        } else {
            // The scanner is null while the adapter is off, so it is fetched again on each start.
            mLEScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (mLEScanner != null) {
                mLEScanner.startScan(filters, settings, api21Callback);
            }
        }
    }

    private void stopBluetoothScan() {
        scan = false;
        title.setText("SELECT DEVICE");
        startOrStop.setText("SCAN AGAIN");
        progress.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < 21) {
            bluetoothAdapter.stopLeScan(listener);
        } else if (mLEScanner != null) {
            mLEScanner.stopScan(api21Callback);
        }
    }

    private class Listeners
            implements
            View.OnClickListener,
            AdapterView.OnItemClickListener,
            BluetoothAdapter.LeScanCallback {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_scanning_devices_bt_start_stop_scanning:
                    // While scanning this stops; otherwise it restarts scanning with a fresh 30
                    // second timeout. Devices already listed stay in the list.
                    scanBluetoothLowEnergy(!scan);
                    break;
                case R.id.dialog_scanning_devices_bt_cancel:
                    // scanningDialogListener must be set before the user can press cancel; the
                    // dialog does not dismiss itself here.
                    scanningDialogListener.onCancel();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Disabling the list blocks a second pick while the first connection is in progress.
            deviceList.setEnabled(false);
            scanBluetoothLowEnergy(false);
            MonDevice device = deviceAdapter.getItem(position);
            bottomGroup.setVisibility(View.INVISIBLE);
            // The progress bar is shown again as a connecting indicator after stopping the scan
            // hid it; the timeout was removed with the scan, so it does not choose again.
            progress.setVisibility(View.VISIBLE);
            String address = device.getAddress();
            // Names are looked up by address in the host's shared preferences; a null result means
            // no name is stored for that address.
            String deviceName = activity.getSharedPreferencesHelper().getName(address);
            if (deviceName == null) {
                deviceName = getString(R.string.new_device);
            }
            title.setText("Connect to " + deviceName);
            // The dialog does not dismiss itself after handing over the device; it stays in its
            // connecting state until the caller closes it.
            scanningDialogListener.onDeviceClick(device);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Matching ignores letter case: a name like "MonBaby-01" lowercases to "monbaby-01"
            // and passes, while devices reporting no name are skipped.
            if (device.getName()!= null && device.getName().toLowerCase().contains("monbaby")) {
                // Compares against the addresses already in devices, so a device that is seen
                // again is listed only once.
                for (MonDevice dev : devices) {
                    if (dev.getAddress().equals(device.getAddress())) {
                        return;
                    }
                }
                // If the fragment has been detached, getActivity() returns null; the resulting
                // exception is caught and printed, and that result is dropped.
                try{
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            MonDevice monDevice = new MonDevice(device.getName(), device.getAddress());
                            monDevice.setRssi(rssi);
                            deviceAdapter.add(monDevice);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    }

    @TargetApi(21)
    private class API21Callback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Unnamed devices and names without "monbaby" in any letter case return here; only
            // matching ones reach the duplicate check.
            if (result.getDevice().getName()!=null && result.getDevice().getName().toLowerCase().contains("monbaby")) {
            }else{
                return;
            }
            for (MonDevice dev : devices) {
                if (dev.getAddress().equals(result.getDevice().getAddress())) {
                    return;
                }
            }

            // The adapter is changed only on the UI thread, since the scan callback need not
            // arrive there.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    MonDevice mondev = new MonDevice(result.getDevice());
                    mondev.setRssi(result.getRssi());
                    deviceAdapter.add(mondev);
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are only logged and never added to the list.
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failure only logs the code; the title and progress bar keep showing the scanning
            // state and the timeout stays armed.
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    }

    /**
     * Run when SCAN_PERIOD duration is expired.
     * Check if there are at least one device. If it is, it performs the item click on the first element.
     * If there are not, it will wait another SCAN_PERIOD
     */
    private class ScanFinish implements Runnable {

        @Override
        public void run() {
            // Stopping the scan hides the progress bar and removes this callback, so in practice
            // this only proceeds while a scan is running.
            if (progress.getVisibility() == View.VISIBLE) {
                if (deviceAdapter.getCount() >= 1) {
                    // Builds a fresh row for position 0 and routes it through onItemClick, so the
                    // automatic pick takes the same stop, connect and notify path as a tap;
                    // onItemClick ignores the view and the id.
                    deviceList.performItemClick(deviceAdapter.getView(0, null, null), 0, 0);
                } else {
                    // With no devices after 30 seconds, the timeout re-arms for another 30 seconds
                    // while scanning continues.
                    handler.postDelayed(scanFinish, SCAN_PERIOD);
                }
            }
        }
    }

}
