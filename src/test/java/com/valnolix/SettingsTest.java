/*
 * Checks the app's settings helper. deviceIndividualSharedPreferences selects the address that the
 * getters and setters without an argument read and write. Values set under one address stay with
 * it and come back when that address is selected again. The snooze test writes the timestamp and
 * duration id straight into the selected address's preferences, then reads the result back through
 * isSnooze and getSnoozeDuration.
 */
package com.valnolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valnolix.core.BluetoothApplication;
import com.valnolix.utils.SharedPreferencesEntity;
import com.valnolix.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: per-device and global settings, and the snooze window. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The helper is taken from the application, so the test uses the same instance the app does.
     */
    private final SharedPreferencesHelper settings =
            ((BluetoothApplication) RuntimeEnvironment.getApplication()).getSharedPreferencesHelper();

    @Test
    public void perDeviceSettingsKeepTheirDefaultsAndStayWithTheirAddress() {
        settings.deviceIndividualSharedPreferences("AA:BB");
        assertEquals("MONBABY", settings.getName());
        assertTrue(settings.getOrientation() && settings.getProximity() && settings.getBattery());
        assertFalse(settings.isLED() || settings.getActivity());
        settings.setName("Crib");
        settings.setLED(true);

        // With the second address selected, the name and LED fall back to their defaults.
        settings.deviceIndividualSharedPreferences("CC:DD");
        assertEquals("MONBABY", settings.getName());
        assertFalse(settings.isLED());
        // getName with an address reads that address's stored value without switching. An address
        // with no name saved gives null here, while getName() gives the default.
        assertEquals("Crib", settings.getName("AA:BB"));
        assertNull(settings.getName("CC:DD"));

        // Proximity seconds default to 0 and are kept per address, like the LED flag.
        assertEquals(0f, settings.getProximitySecond(), 0f);
        settings.setProximitySecond(4.5f);
        settings.deviceIndividualSharedPreferences("AA:BB");
        assertEquals(4.5f, settings.getProximitySecond(), 0f);
        assertTrue(settings.isLED());
    }

    @Test
    public void snoozeHoldsOnlyWithinTheChosenDuration() {
        settings.deviceIndividualSharedPreferences("AA:BB");
        assertFalse(settings.isSnooze());

        long now = System.currentTimeMillis();
        // commit writes at once, so isSnooze sees the value. A stamp 8 s old is inside the default
        // window and one 9.5 s old is outside, which puts the default duration between 8000 and
        // 9500 ms.
        settings.getIndividualSharedPreferences().edit().putLong(SharedPreferencesEntity.SNOOZE_TIMESTAMP, now - 8000).commit();
        assertTrue(settings.isSnooze());
        settings.getIndividualSharedPreferences().edit().putLong(SharedPreferencesEntity.SNOOZE_TIMESTAMP, now - 9500).commit();
        assertFalse(settings.isSnooze());

        // Duration id 3 gives 60000 ms, so the stamp 9.5 s old counts as snoozing again.
        settings.getIndividualSharedPreferences().edit().putInt(SharedPreferencesEntity.SNOOZE_DURATION_ID, 3).commit();
        assertEquals(60000, settings.getSnoozeDuration());
        assertTrue(settings.isSnooze());
    }
}
