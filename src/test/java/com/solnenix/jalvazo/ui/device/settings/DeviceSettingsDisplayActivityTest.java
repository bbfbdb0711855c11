/*
 * Tests DeviceSettingsDisplayActivity against TestApp.DEVICE. It also supplies two helpers to the
 * screensaver-app test in this package: find, a null-tolerant preference lookup by string key, and
 * deviceWithFirmware. The test writes a screensaver state into the device, opens the display
 * screen from the settings tap and waits for the mode summary. It then sends a new mode through
 * the listener and waits for the device's state to change.
 */
package com.solnenix.jalvazo.ui.device.settings;

import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.APP;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.device;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.tap;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.until;

import android.app.Activity;
import android.content.ContentValues;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.google.gson.JsonObject;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.provider.ProviderContract;
import stubs.device.DeviceStandIn;

/** The device's display settings, opened from its settings: the screensaver's mode from the device, night mode set on it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DeviceSettingsDisplayActivityTest {

    static Preference find(Activity screen, int key) {
        PreferenceFragment f = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_container);
        return f == null ? null : f.findPreference(screen.getString(key));
    }

    /** The listed device with its firmware stored as the app's ping (DevicePingService, not run here) stores it from the device. */
    static long deviceWithFirmware(String email) throws Exception {
        long id = device(email);
        ContentValues values = new ContentValues();
        // Reads sw_version from the device's info section and stores it as
        // device_firmware_version, so the stored firmware matches what the device reports.
        values.put("device_firmware_version", TestApp.DEVICE.section("info").get("sw_version").getAsString());
        // The URI built from the row id picks that device's row alone, so no selection is passed.
        APP.getContentResolver().update(ProviderContract.Devices.buildUriFromId(id), values, null, null);
        return id;
    }

    @Test
    public void showsTheDevicesScreensaverModeAndSetsNightMode() throws Exception {
        DeviceStandIn d = TestApp.DEVICE;
        long id = deviceWithFirmware("display@example.com");
        // Written before the screen is built so its first load sees it: the screensaver is on with
        // time_based enabled and when_dark off, hence the time-based summary expected below.
        d.state.add("screensaver", d.obj("enabled", true, "widget", "", "modes", d.obj("when_dark", d.obj("enabled", false),
                "time_based", d.obj("enabled", true, "start_time", "22:00:00", "end_time", "06:30:00"))));
        DeviceSettingsDisplayActivity screen = Robolectric.buildActivity(DeviceSettingsDisplayActivity.class, tap(id, R.string.DISPLAY_KEY)).setup().get();
        until(() -> find(screen, R.string.screensaver_mode_key) != null
                && "Time based".equals(String.valueOf(find(screen, R.string.screensaver_mode_key).getSummary())));

        Preference mode = find(screen, R.string.screensaver_mode_key);
        // Choosing when_dark must keep the screensaver enabled, enable when_dark and disable
        // time_based, so only one mode stays on.
        mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "when_dark");
        until(() -> {
            JsonObject modes = d.section("screensaver").getAsJsonObject("modes");
            return d.section("screensaver").get("enabled").getAsBoolean() && modes.getAsJsonObject("when_dark").get("enabled").getAsBoolean()
                    && !modes.getAsJsonObject("time_based").get("enabled").getAsBoolean();
        });
    }
}
