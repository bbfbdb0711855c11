/*
 * No-op DeviceInfoStore served as one lazily created shared instance. Every setter discards its
 * arguments and every getter returns null, so nothing written can be read back.
 */
package com.solnenix.jalvazo.content;

import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceInfoAudio;
import com.solnenix.jalvazo.model.device.DeviceInfoBattery;
import com.solnenix.jalvazo.model.device.DeviceInfoBluetooth;
import com.solnenix.jalvazo.model.device.DeviceInfoClock;
import com.solnenix.jalvazo.model.device.DeviceInfoDisplay;
import com.solnenix.jalvazo.model.device.DeviceInfoInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoMemory;
import com.solnenix.jalvazo.model.device.DeviceInfoScreensaver;
import com.solnenix.jalvazo.model.device.DeviceInfoWifi;
import com.solnenix.jalvazo.model.device.DevicePrivacy;
import com.solnenix.jalvazo.model.device.Schedule;
import com.solnenix.jalvazo.model.device.ScheduleEntry;

import java.util.List;

public class NullDeviceInfoStore implements DeviceInfoStore {


    /**
     * Volatile, so that a thread skipping the lock still sees a fully constructed instance.
     */
    private static volatile NullDeviceInfoStore sharedInstance;

    /**
     * Double-checked locking: the unlocked check keeps the common path free of locking, and the
     * second check inside the lock stops two racing threads from each creating an instance.
     */
    public static NullDeviceInfoStore getSharedInstance() {

        if (sharedInstance == null) {
            synchronized (NullDeviceInfoStore.class) {
                if (sharedInstance == null) {
                    sharedInstance = new NullDeviceInfoStore();
                }
            }
        }
        // Every call after the first returns the same object.
        return sharedInstance;

    }

    @Override
    public DeviceInfoScreensaver getScreensaverInfo(long id) {
        // Getters return null rather than empty objects, so callers must null-check every read.
        return null;
    }

    @Override
    public DeviceInfoDisplay getDisplayInfo(long id) {
        return null;
    }

    @Override
    public DeviceInfoBluetooth getBluetoothInfo(long id) {
        return null;
    }

    @Override
    public DevicePrivacy getPrivacy(long id) {
        return null;
    }

    /**
     * Setters have empty bodies; the data passed in is dropped and no error is raised.
     */
    @Override
    public void setScheduleSound(long id, Schedule.ScheduleSound scheduleSound) {

    }

    @Override
    public void setPrivacy(long id, DevicePrivacy devicePrivacy) {

    }

    @Override
    public void setScreensaverSettings(long id, DeviceInfoScreensaver screensaver) {

    }

    @Override
    public void setInfo(long id, DeviceInfoInfo info) {

    }

    @Override
    public void setDisplayInfo(long id, DeviceInfoDisplay info) {

    }

    @Override
    public void setBatteryInfo(long id, DeviceInfoBattery info) {

    }

    @Override
    public void setClockInfo(long id, DeviceInfoClock info) {

    }

    @Override
    public void setWifiInfo(long id, DeviceInfoWifi info) {

    }

    @Override
    public void setBluetoothInfo(long id, DeviceInfoBluetooth info) {

    }

    @Override
    public void setAudioInfo(long id, DeviceInfoAudio info) {

    }

    @Override
    public void setMemoryInfo(long id, DeviceInfoMemory info) {

    }

    @Override
    public void setApp(long id, DeviceApp app) {

    }

    @Override
    public void setApps(long id, List<DeviceApp> apps) {

    }

    @Override
    public void setSchedule(long id, Schedule schedule) {

    }

    @Override
    public void setSchedules(long id, List<Schedule> schedules) {

    }

    /**
     * Adding an entry does not change what getSchedules returns, which stays null.
     */
    @Override
    public void addScheduleEntry(long id, ScheduleEntry schedule) {

    }

    @Override
    public List<Schedule> getSchedules(long id) {
        // This returns null, not an empty list, so iterating the result without a check throws
        // NullPointerException.
        return null;
    }
}
