/*
 * Drives WelcomeActivity under Robolectric. Host.phone sets whether the phone has Bluetooth LE and
 * binds the service, and it must run before the activity is built. Host.idle advances the main
 * looper. That is how HostBluetoothAdapter's 500 ms turning states and the screen's own delayed
 * steps move forward. The helpers read the switch icon by the resource it was loaded from, and
 * whether the connect button is enabled.
 */
package com.valnolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnolix.core.BluetoothApplication;
import com.valnolix.ui.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the welcome screen and its Bluetooth switch. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * Set by start or directly by a test, so the helpers read from whichever activity the test
     * built last.
     */
    private WelcomeActivity activity;

    private ActivityController<WelcomeActivity> start() {
        // setup runs create, start and resume, and makes the activity visible.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    private int icon() {
        ImageView icon = activity.findViewById(R.id.fragment_welcome_iv_bluetooth_switcher);
        // The resource id the icon was loaded from lets a test compare drawables by id.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private boolean connectEnabled() {
        return activity.findViewById(R.id.welcome_bt_connect).isEnabled();
    }

    @Test
    public void startShowsVersionAsksPermissionsAndTurnsAdapterOn() {
        Host.phone();
        start();
        // 600 ms covers the adapter's 500 ms turning-on state, so it is fully on.
        Host.idle(600);

        BluetoothApplication app = (BluetoothApplication) activity.getApplication();
        assertTrue(app.getBluetoothAdapter().isEnabled());
        assertEquals(R.drawable.icon_bluetooth_blue, icon());
        assertTrue(connectEnabled());
        assertEquals("monBridge version 1.0", ((TextView) activity.findViewById(R.id.welcome_version)).getText().toString());
        assertEquals("1.0", app.getSharedPreferencesHelper().getBuildVersion());
        // The permissions are checked in the order the screen asked for them.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void phoneWithoutBluetoothLowEnergyGetsToastAndFinishes() {
        Host.phone(false);
        // Only create is run, because the activity finishes inside onCreate.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).create();
        activity = controller.get();

        assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Android destroys an activity that finished in onCreate without resuming it.
        controller.destroy();
    }

    @Test
    public void iconSwitchesAdapterAndAdapterIsCycledOnceAfterStart() {
        Host.phone();
        ActivityController<WelcomeActivity> controller = start();
        BluetoothAdapter adapter = ((BluetoothApplication) activity.getApplication()).getBluetoothAdapter();

        // The restart flag set at start cycles the adapter: off after 1 s, on again after 5 s.
        Host.idle(1100);
        // At 1100 ms the adapter is 100 ms into its 500 ms turning-off state, so the connect
        // button is already disabled.
        assertEquals(BluetoothAdapter.STATE_TURNING_OFF, adapter.getState());
        assertFalse(connectEnabled());
        Host.idle(500);
        // At 1600 ms the switch off has ended and the icon shows the off resource.
        assertEquals(R.drawable.icon_bluetooth, icon());
        Host.idle(4000);
        // By 5600 ms the adapter has also passed its 500 ms turning-on state.
        assertEquals(R.drawable.icon_bluetooth_blue, icon());
        assertTrue(connectEnabled());

        // Tapping the icon switches the adapter off; the icon blinks while it changes.
        activity.findViewById(R.id.fragment_welcome_iv_bluetooth_switcher).performClick();
        // Idling for 0 ms lets the click's first step run before the icon is sampled.
        Host.idle(0);
        int first = icon();
        Host.idle(200);
        // Within 200 ms the icon has changed, which shows it is blinking.
        assertTrue(first != icon());
        assertFalse(connectEnabled());
        // After 700 ms in all, the 500 ms switch off is over and the blinking has stopped on the
        // off icon.
        Host.idle(500);
        assertFalse(adapter.isEnabled());
        assertEquals(R.drawable.icon_bluetooth, icon());
        assertFalse(connectEnabled());

        activity.findViewById(R.id.fragment_welcome_iv_bluetooth_switcher).performClick();
        // 600 ms covers the 500 ms turning-on state.
        Host.idle(600);
        assertTrue(adapter.isEnabled());
        assertEquals(R.drawable.icon_bluetooth_blue, icon());
        assertTrue(connectEnabled());

        // The flag was cleared: coming back to the screen does not cycle the adapter again.
        controller.pause().resume();
        // 6000 ms is longer than the whole cycle took after start, so any cycle started by the
        // resume would show here.
        Host.idle(6000);
        assertTrue(adapter.isEnabled());
        assertEquals(R.drawable.icon_bluetooth_blue, icon());

        // Closing the screen while the icon blinks ends the blink.
        ImageView blinking = activity.findViewById(R.id.fragment_welcome_iv_bluetooth_switcher);
        blinking.performClick();
        Host.idle(0);
        // The screen is destroyed while the adapter is still switching and the icon is blinking.
        controller.pause().stop().destroy();
        Drawable last = blinking.getDrawable();
        Host.idle(1000);
        // The drawable left at destroy is still shown 1 s later, so no blink step ran after that.
        assertSame(last, blinking.getDrawable());
    }
}
