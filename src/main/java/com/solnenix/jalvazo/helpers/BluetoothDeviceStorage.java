/*
 * Keeps a map of remembered Bluetooth devices keyed by hardware address. The map lives in one
 * shared instance and is saved as JSON in a private SharedPreferences file. Each method that
 * changes the map updates memory first and then writes the whole map back. The read methods look
 * devices up by address and return fresh BluetoothDevice objects from the default adapter rather
 * than the stored ones.
 */
package com.solnenix.jalvazo.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * BluetoothDeviceStorage stores set of remembered bluetooth devices
 */
public class BluetoothDeviceStorage {
    private static BluetoothDeviceStorage instance = null;
    private String devicesKey = "extra_devices";
    private String preferencesName = "preferences_devices";
    private Context context;
    private HashMap devices;

    private BluetoothDeviceStorage(Context context) {
        this.context = context;
        devices = loadDevices();
        // Gson returns null when nothing has been saved yet, so a missing preference starts the
        // store empty.
        if (devices == null) {
            devices = new HashMap<String, BluetoothDevice>();
        }
    }

    /**
     * The first call creates the store, and the Context passed then is kept for all later
     * preference reads and writes.
     */
    public static BluetoothDeviceStorage getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothDeviceStorage(context);
        }
        return instance;
    }

    private HashMap loadDevices() {
        SharedPreferences sp = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        String jsonString = sp.getString(devicesKey, null);
        return parseDevices(jsonString);
    }

    private HashMap parseDevices(String jsonString) {
        Type type = new TypeToken<HashMap<String, BluetoothDevice>>() {}.getType();
        return new Gson().fromJson(jsonString, type);
    }

    private void saveDevices() {
        // apply() updates the preferences in memory at once and writes to disk in the background,
        // so saving does not block the caller.
        String jsonString = new Gson().toJson(devices);
        SharedPreferences.Editor editor = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit();
        editor.putString(devicesKey, jsonString);
        editor.apply();
    }

    /**
     * Can be used to reset stored set of devices.
     * Changes are immediately saved to shared preferences.
     */
    public void clearDevices() {
        devices.clear();
        saveDevices();
    }

    public void removeDevice(String address) {
        devices.remove(address);
        saveDevices();
    }

    public BluetoothDevice getDevice(String address) {
        // Returns an object built from the address, not the one passed to addDevice. Addresses
        // that were never added give null.
        if (devices.containsKey(address)) {
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }
        return null;
    }

    public boolean hasDevice(String address) {
        return devices.containsKey(address);
    }

    public HashMap getDevices() {
        // Builds a new map on each call, so changes made by the caller do not reach the stored
        // set.
        HashMap<String, BluetoothDevice> retVal = new HashMap<>();
        Set<Map.Entry<String, BluetoothDevice>> entries = devices.entrySet();
        for (Map.Entry<String, BluetoothDevice> elem : entries) {
            retVal.put(elem.getKey(), BluetoothAdapter.getDefaultAdapter().getRemoteDevice(elem.getKey()));
        }
        return retVal;
    }

    public void addDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // A device whose address is already stored replaces the earlier entry. A null device is
        // ignored above and nothing is saved.
        devices.put(device.getAddress(), device);
        saveDevices();
    }
}
