/*
 * Opens DeviceSettingsAboutActivity with the intent a tap on the about row of the device's
 * settings starts, and waits for its rows. It checks the first three summaries against the
 * device's name, its serial and the firmware version stored for the device. Clicking the firmware
 * row starts DeviceSettingsFirmwareVersionActivity, which is built from that start and checked for
 * the kernel and U-Boot versions. Both screens fill in asynchronously, so checks follow until
 * waits.
 */
package com.solnenix.jalvazo.ui.device.settings;

import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.APP;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.device;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.tap;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.DeviceVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** About the device, opened from its settings: its name, serial and firmware; the firmware's kernel and U-Boot versions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DeviceSettingsAboutActivityTest {

    /**
     * Returns the preference at that index, or null while the fragment or its preference screen is
     * absent; rows are addressed by position, so reordering the screen changes what each index
     * means.
     */
    private static Preference row(Activity screen, int at) {
        PreferenceFragment f = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_container);
        return f == null || f.getPreferenceScreen() == null ? null : f.getPreferenceScreen().getPreference(at);
    }

    @Test
    public void showsTheDeviceAndItsFirmwareDetails() throws Exception {
        long id = device("about@example.com");
        DeviceSettingsAboutActivity about = Robolectric.buildActivity(DeviceSettingsAboutActivity.class, tap(id, R.string.ABOUT_KEY)).setup().get();
        // Row 2 existing means all three rows are added, and a summary on row 0 means the device's
        // values have been filled in.
        until(() -> row(about, 2) != null && row(about, 0).getSummary() != null);
        assertTrue(about.findViewById(android.R.id.list).isShown());
        assertEquals("Kitchen", row(about, 0).getSummary());
        // The expected serial contains the email given to device() above, so the two must change
        // together.
        assertEquals("SNabout@example.com-d", row(about, 1).getSummary());
        // The firmware row shows the version stored in the device's local row, read back through
        // DeviceVO.
        assertEquals(DeviceVO.getById(APP.getContentResolver(), id).firmwareVersion, row(about, 2).getSummary());

        // The next recorded start after this click is the firmware screen's intent.
        row(about, 2).getOnPreferenceClickListener().onPreferenceClick(row(about, 2));
        DeviceSettingsFirmwareVersionActivity firmware = Robolectric.buildActivity(DeviceSettingsFirmwareVersionActivity.class, shadowOf(APP).getNextStartedActivity()).setup().get();
        // Slot 0 keeps the kernel row and slot 1 the U-Boot row; the wait ends on the kernel's
        // summary, and U-Boot's is then checked once.
        Preference[] kernel = new Preference[2];
        until(() -> {
            PreferenceFragment f = (PreferenceFragment) firmware.getFragmentManager().findFragmentById(R.id.fragment_container);
            kernel[0] = f == null ? null : f.findPreference(firmware.getString(R.string.S_settings_version_kernel));
            kernel[1] = f == null ? null : f.findPreference(firmware.getString(R.string.S_settings_version_uboot));
            return kernel[0] != null && "4.1".equals(String.valueOf(kernel[0].getSummary()));
        });
        assertEquals("1.0", kernel[1].getSummary());
        assertTrue(firmware.findViewById(android.R.id.list).isShown());
    }
}
