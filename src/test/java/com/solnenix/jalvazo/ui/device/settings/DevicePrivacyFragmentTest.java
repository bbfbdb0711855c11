/*
 * Checks the device's privacy screen against TestApp.DEVICE. The device's privacy section is
 * seeded with both flags on, and the screen is opened with the intent a tap on the privacy row of
 * the device's settings starts. The test waits for the crash-report switch to show checked. It
 * then hands false to the switch's change listener, as a toggle would, and waits for the device's
 * flag to turn false.
 */
package com.solnenix.jalvazo.ui.device.settings;

import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.device;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.tap;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.until;

import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** The device's privacy, opened from its settings: its crash-report choice shown and turned off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DevicePrivacyFragmentTest {

    @Test
    public void showsTheDevicesChoiceAndTurnsCrashReportsOff() throws Exception {
        TestApp.DEVICE.section("privacy").addProperty("allow_send_stats", true);
        TestApp.DEVICE.section("privacy").addProperty("auto_send_crash", true);
        DeviceSettingsPrivacyActivity screen = Robolectric.buildActivity(DeviceSettingsPrivacyActivity.class, tap(device("privacy@example.com"), R.string.PRIVACY_KEY)).setup().get();
        SwitchPreference[] crash = new SwitchPreference[1];
        // Polls until the fragment and its switch exist and the switch shows the device's true
        // value, keeping the switch in a one-slot array for use after the wait.
        until(() -> {
            PreferenceFragment f = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_container);
            // A null fragment during start-up leaves the slot null and the poll continues.
            crash[0] = f == null ? null : (SwitchPreference) f.findPreference(screen.getString(R.string.S_settings_privacy_auto_send_crash_stats));
            return crash[0] != null && crash[0].isChecked();
        });
        // The listener is called directly, so only the value sent to the device is checked, not
        // the switch's own checked state.
        crash[0].getOnPreferenceChangeListener().onPreferenceChange(crash[0], false);
        until(() -> !TestApp.DEVICE.section("privacy").get("auto_send_crash").getAsBoolean());
    }
}
