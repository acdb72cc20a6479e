/*
 * Holds 16-bit service, characteristic and descriptor numbers and expands them into full 128-bit
 * UUIDs by inserting each number into a fixed pattern.
 */
package com.valnolix.utils;

import java.util.UUID;

public final class UUIDs {
    public static final int                 DISCONNECT = 0x0;

    public static final int                 DESCRIPTOR = 0x2902;

    public static final int                 DEVICE_INFO_SERVICE = 0x180A;
    public static final int                 BATTERY_SERVICE = 0x180F;

    public static final int                 DEVICE_INFO = 0x2A30;
    public static final int                 BATTERY_LEVEL = 0x2A19;

    public static final int                 RSSI_INFO = 0x3A15;

    public static final int                 ACCELEROMETER_SERVICE = 0xAA10;
    public static final int                 ACCELEROMETER_CONFIG = 0xAA12;
    public static final int                 ACCELEROMETER_DATA14 = 0xAA16;


    /**
     * %04x writes the value as four lowercase hex digits, so 0x180F becomes
     * 0000180f-0000-1000-8000-00805f9b34fb.
     */
    public static final String UUID_PATTERN_STRING = "0000%04x-0000-1000-8000-00805f9b34fb";



    public static String getUuidString(int serviceOrCharacteristic){
        return String.format(UUID_PATTERN_STRING, serviceOrCharacteristic);
    }

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string.
     */
    public static UUID getUuid(String uuidString){
        return UUID.fromString(uuidString);
    }


    public static UUID getUuid(int serviceOrCharacteristic){
        return getUuid(getUuidString(serviceOrCharacteristic));
    }


}
