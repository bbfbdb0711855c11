package com.solnenix.jalvazo.ui.device.settings;

import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.device;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.open;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.until;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The device's settings list: its values from the device, brightness and volume changed on it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DeviceSettingsActivityTest {

    private static Preference find(Activity screen, int key) {
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment == null ? null : fragment.findPreference(screen.getString(key));
    }

    @Test
    public void showsTheDevicesValuesAndSetsBrightnessAndVolume() throws Exception {
        long id = device("settings@example.com");
        DeviceSettingsActivity screen = open(DeviceSettingsActivity.class, id, null);
        until(() -> find(screen, R.string.REGION_KEY) != null && "United States".equals(String.valueOf(find(screen, R.string.REGION_KEY).getSummary())));
        assertEquals("Home", find(screen, R.string.WIFI_KEY).getSummary());
        assertEquals("Scrolling", find(screen, R.string.TEXT_KEY).getSummary());
        find(screen, R.string.BRIGHTNESS_KEY).getOnPreferenceChangeListener().onPreferenceChange(find(screen, R.string.BRIGHTNESS_KEY), 38);
        find(screen, R.string.VOLUME_KEY).getOnPreferenceChangeListener().onPreferenceChange(find(screen, R.string.VOLUME_KEY), 3);
        until(() -> TestApp.DEVICE.section("display").get("brightness").getAsInt() == 40
                && TestApp.DEVICE.section("audio").get("volume").getAsInt() == 30);
    }
}
