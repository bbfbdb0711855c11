/*
 * Per-device storage contract for device information, app lists, privacy settings and schedules,
 * with every call keyed by a long id. Writers replace whole records, and only screensaver,
 * display, Bluetooth, privacy and schedules have getters.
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

public interface DeviceInfoStore {

    void setInfo(long id, DeviceInfoInfo info);

    void setDisplayInfo(long id, DeviceInfoDisplay info);

    void setScreensaverSettings(long id, DeviceInfoScreensaver screensaver);

    DeviceInfoScreensaver getScreensaverInfo(long id);

    void setBatteryInfo(long id, DeviceInfoBattery info);

    void setClockInfo(long id, DeviceInfoClock info);

    void setWifiInfo(long id, DeviceInfoWifi info);

    void setBluetoothInfo(long id, DeviceInfoBluetooth info);

    DeviceInfoBluetooth getBluetoothInfo(long id);

    void setAudioInfo(long id, DeviceInfoAudio info);

    void setMemoryInfo(long id, DeviceInfoMemory info);

    /**
     * Apps can be written one at a time or as a whole list.
     */
    void setApp(long id, DeviceApp app);

    void setApps(long id, List<DeviceApp> apps);

    DeviceInfoDisplay getDisplayInfo(long id);

    void setPrivacy(long id, DevicePrivacy devicePrivacy);

    DevicePrivacy getPrivacy(long id);

    /**
     * Schedules can be written singly, as a list, by sound setting, or by adding one entry, and
     * are read back only as a full list.
     */
    void setScheduleSound(long id, Schedule.ScheduleSound scheduleSound);
    void setSchedule(long id, Schedule schedule);
    void setSchedules(long id, List<Schedule> schedules);
    void addScheduleEntry(long id, ScheduleEntry schedule);
    /**
     * The shared no-op implementation returns null here rather than an empty list.
     */
    List<Schedule> getSchedules(long id);
}
