/*
 * Covers DeviceSettingsActivity two ways: opened directly through SettingsFixture.open for a
 * listed device, and reached from DeviceWidgetsActivity's toolbar menu. find looks preferences up
 * by their string keys and yields null until the fragment is attached, so every first check waits
 * with until. Values set through preference listeners are checked in TestApp.DEVICE's state
 * sections. The menu test then taps a widget twice and checks that the settings item hides while
 * the toolbar stays in place.
 */
package com.solnenix.jalvazo.ui.device.settings;

import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.device;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.open;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;
import com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** The device's settings list: reached from the device's widgets screen, its values from the device, brightness and volume changed on it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DeviceSettingsActivityTest {

    /**
     * Looks a preference up by the string resource used as its key; it is null while the container
     * holds no fragment or the key is not on screen.
     */
    private static Preference find(Activity screen, int key) {
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment == null ? null : fragment.findPreference(screen.getString(key));
    }

    @Test
    public void showsTheDevicesValuesAndSetsBrightnessAndVolume() throws Exception {
        long id = device("settings@example.com");
        DeviceSettingsActivity screen = open(DeviceSettingsActivity.class, id, null);
        // The region summary showing its name signals that the device's values have loaded; the
        // Wi-Fi and text summaries are then read once.
        until(() -> find(screen, R.string.REGION_KEY) != null && "United States".equals(String.valueOf(find(screen, R.string.REGION_KEY).getSummary())));
        assertEquals("Home", find(screen, R.string.WIFI_KEY).getSummary());
        assertEquals("Scrolling", find(screen, R.string.TEXT_KEY).getSummary());
        // The listeners get 38 and 3 as a change would, yet the device must end up holding 40 and
        // 30, not the values passed.
        find(screen, R.string.BRIGHTNESS_KEY).getOnPreferenceChangeListener().onPreferenceChange(find(screen, R.string.BRIGHTNESS_KEY), 38);
        find(screen, R.string.VOLUME_KEY).getOnPreferenceChangeListener().onPreferenceChange(find(screen, R.string.VOLUME_KEY), 3);
        until(() -> TestApp.DEVICE.section("display").get("brightness").getAsInt() == 40
                && TestApp.DEVICE.section("audio").get("volume").getAsInt() == 30);
    }

    @Test
    public void opensFromTheWidgetsScreensMenuWithTheDevicesValues() throws Exception {
        // Builds a device through WidgetsFixture and opens its widgets screen, whose toolbar
        // carries the device-settings item.
        DeviceWidgetsActivity widgets = WidgetsFixture.open(WidgetsFixture.device("way-in@example.com", "manual"));
        Menu menu = ((Toolbar) widgets.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_device_settings).isVisible());
        // performIdentifierAction runs the item as a tap would; the screen it starts is built from
        // the start SettingsFixture.started finds for that class.
        menu.performIdentifierAction(R.id.menu_device_settings, 0);
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class, SettingsFixture.started(DeviceSettingsActivity.class)).setup().get();
        until(() -> find(screen, R.string.WIFI_KEY) != null && "Home".equals(String.valueOf(find(screen, R.string.WIFI_KEY).getSummary())));
        assertTrue(screen.findViewById(android.R.id.list).isShown());

        // A widget's settings (the second tap on it) hide the item while they are open.
        GridView grid = WidgetsFixture.grid(widgets);
        // The cell at position 0 is tapped twice in a row; the wait below counts a missing item as
        // not done yet.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        WidgetsFixture.until(() -> menu.findItem(R.id.menu_device_settings) != null && !menu.findItem(R.id.menu_device_settings).isVisible());
        // The title bar stays, showing the widget's name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, widgets.findViewById(R.id.toolbar).getTranslationY(), 0f);
    }
}
