/*
 * Readies an update to version 2.4.0 in two places: in TestApp.CLOUD with its notes, and in the
 * device's info section. It then opens the update screen through the settings entry and waits for
 * the notes to appear. It checks the formatted version, clicks the update button and waits until
 * the device reports the update as updating. The finally block removes the device entry, so later
 * tests sharing TestApp.DEVICE see no pending update whether this test passes or fails.
 */
package com.solnenix.jalvazo.ui.device.settings;

import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.device;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.tap;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** The device's software update, opened from its settings: the update it has ready, with the release's notes, shown and started. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DeviceSettingsSoftwareUpdateActivityTest {

    @Test
    public void showsTheDevicesUpdateAndStartsIt() throws Exception {
        // The notes come from the cloud's firmware record for that version; the device only names
        // the version and its status.
        TestApp.CLOUD.addFirmware("2.4.0", "Faster clock");
        TestApp.DEVICE.section("info").add("update_available", TestApp.DEVICE.obj("version", "2.4.0", "status", "ready"));
        try {
            DeviceSettingsSoftwareUpdateActivity screen = Robolectric.buildActivity(DeviceSettingsSoftwareUpdateActivity.class, tap(device("update@example.com"), R.string.SOFTWARE_UPDATE_KEY)).setup().get();
            until(() -> screen.findViewById(R.id.changelog) != null && "Faster clock".equals(((TextView) screen.findViewById(R.id.changelog)).getText().toString()));
            // Compared with the app's own version_number string, so the check follows whatever
            // format that string has.
            assertEquals(screen.getString(R.string.version_number, "2.4.0"), ((TextView) screen.findViewById(R.id.version)).getText().toString());

            assertTrue(screen.findViewById(R.id.changelog).isShown() && screen.findViewById(R.id.update_button).isShown());
            screen.findViewById(R.id.update_button).performClick();
            // Only the device changes the status from ready to updating, so this wait proves the
            // click reached it.
            until(() -> "updating".equals(TestApp.DEVICE.section("info").getAsJsonObject("update_available").get("status").getAsString()));
        } finally {
            TestApp.DEVICE.section("info").remove("update_available");
        }
    }
}
