/*
 * Holds fixed UUIDs for GATT services and characteristics, plus helpers that turn an int into four
 * little-endian bytes and back. Two further helpers map Bluetooth connection states and GATT
 * status codes to readable strings for logging. The helper methods keep no state of their own, and
 * each result depends only on its argument.
 */
package com.solnenix.jalvazo.model.notifications;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public abstract class GattUtils {

    /**
     * Parsed once when the class loads. UUID.fromString throws on malformed text, so a bad literal
     * here would fail class initialization.
     */
    public static UUID PRIMARY_SERVICE_UUID =
                               UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");
    public static UUID SERVICE_UUID =
                               UUID.fromString("275348FB-C14D-4FD5-B434-7C3F351DEA5F");
    public static UUID CHARACTERISTIC_CONTROL_POINT =
                               UUID.fromString("BD28E457-4026-4270-A99F-F9BC20182E15");
    public static UUID CHARACTERISTIC_DATA_SOURCE =
                               UUID.fromString("9FBF120D-6301-42D9-8C58-25E699A21DBD");
    public static UUID CHARACTERISTIC_NOTIFICATION_SOURCE =
                               UUID.fromString("69D1D8F3-45E1-49A8-9821-9BBDFDAAD9D9");
    public static UUID STATUS_UUID =
                               UUID.fromString("22EAC6E9-24D6-4BB5-BE44-B36ACE7C7BFB");

    /**
     * The buffer is set to little-endian, so the least significant byte comes first. For example,
     * 513 (0x0201) gives {0x01, 0x02, 0x00, 0x00}.
     */
    public static byte[] toLittleEndianBytes(int number) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(number);
        return byteBuffer.array();
    }

    /**
     * Reverses toLittleEndianBytes. Each byte is masked to 0–255 so sign extension cannot spill
     * into higher bits, then shifted into place; {0x01, 0x02, 0x00, 0x00} gives 513. Only the
     * first four bytes are read, so longer arrays are accepted and shorter ones throw.
     */
    public static int fromLittleEndianBytes(byte[] bytes) {
        if(bytes.length < 4) {
            throw new IllegalArgumentException("Cannot convert raw data to int");
        }
        return (bytes[0] & 0xFF)
            + ((bytes[1] & 0xFF) << 8)
            + ((bytes[2] & 0xFF) << 16)
            + ((bytes[3] & 0xFF) << 24);
    }


    /**
     * Any value that is not one of the four profile states falls through to a string that keeps
     * the raw number for the logs.
     */
    public static String stateToString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return "Unknown State " + state;
        }
    }
    /**
     * Only GATT_SUCCESS has a name here; every other code comes back as Unknown Status followed by
     * its number.
     */
    public static String statusToString(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "SUCCESS";
            default:
                return "Unknown Status " + status;
        }
    }

}
