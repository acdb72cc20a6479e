package com.valnolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valnolix.services.BluetoothService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of running the app under Robolectric, which Android does on a phone: the phone
 * has Bluetooth LE, and the activity manager creates BluetoothService and binds activities to it.
 * The phone's Bluetooth adapter is played by {@link HostBluetoothAdapter}.
 */
public final class Host {

    private Host() {
    }

    /** A phone with Bluetooth LE, with BluetoothService created and ready to bind. */
    public static BluetoothService phone() {
        return phone(true);
    }

    public static BluetoothService phone(boolean bluetoothLowEnergy) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLowEnergy);
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                service.onBind(new Intent(app, BluetoothService.class)));
        return service;
    }

    /** Lets the main thread run what falls due in the next millis. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
