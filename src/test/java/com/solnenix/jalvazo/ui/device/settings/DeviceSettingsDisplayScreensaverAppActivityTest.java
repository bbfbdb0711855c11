/*
 * Tests DeviceSettingsDisplayScreensaverAppActivity, reached from the display screen's
 * screensaver-widget row. TestApp.DEVICE gets exactly two apps whose working modes include
 * screen_saver, and the first is the current screensaver widget. The display row must show that
 * app's title, and the picker must list both with it checked. Tapping the other must set the
 * device's widget to that app's id and give RESULT_OK on back. The device's app map is emptied
 * before and after.
 */
package com.solnenix.jalvazo.ui.device.settings;

import static com.solnenix.jalvazo.ui.device.settings.DeviceSettingsDisplayActivityTest.find;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.APP;
import static com.solnenix.jalvazo.ui.device.settings.DeviceSettingsDisplayActivityTest.deviceWithFirmware;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.tap;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.device.DeviceStandIn;

/** The screensaver's app, chosen from the display settings: the device's choice checked, another one set on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DeviceSettingsDisplayScreensaverAppActivityTest {

    @Test
    public void checksTheDevicesScreensaverAppAndSetsAnother() throws Exception {
        DeviceStandIn d = TestApp.DEVICE;
        // Clears apps left in TestApp.DEVICE so only the two added below are listed; the count of
        // 2 awaited later depends on it.
        d.apps.clear();
        long id = deviceWithFirmware("screensaver@example.com");
        JsonArray screensaver = new JsonArray();
        screensaver.add("screen_saver");
        // The third argument is the id the screensaver state names, as clock-1 just below and
        // weather-1 in the final wait.
        d.addApp("com.test.clock", "Clock", "clock-1").add("working_modes", screensaver);
        d.addApp("com.test.weather", "Weather", "weather-1").add("working_modes", screensaver);
        d.state.add("screensaver", d.obj("enabled", true, "widget", "clock-1", "modes", d.obj("when_dark", d.obj("enabled", true))));
        DeviceSettingsDisplayActivity display = Robolectric.buildActivity(DeviceSettingsDisplayActivity.class, tap(id, R.string.DISPLAY_KEY)).setup().get();
        until(() -> find(display, R.string.screensaver_widget_key) != null
                && "Clock".equals(String.valueOf(find(display, R.string.screensaver_widget_key).getSummary())));

        Preference widget = find(display, R.string.screensaver_widget_key);
        widget.getOnPreferenceClickListener().onPreferenceClick(widget);
        DeviceSettingsDisplayScreensaverAppActivity screen = Robolectric.buildActivity(DeviceSettingsDisplayScreensaverAppActivity.class,
                shadowOf(APP).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        until(() -> list != null && list.getCount() == 2);
        // The checked row is the current widget, so its title view must read Clock.
        assertEquals("Clock", String.valueOf(((android.widget.TextView) list.getAdapter().getView(list.getCheckedItemPosition(), null, list)
                .findViewById(android.R.id.title)).getText()));

        // Picks whichever of the two rows is not checked, so the test does not depend on list
        // order; the position doubles as the item id.
        int weather = list.getCheckedItemPosition() == 0 ? 1 : 0;
        list.performItemClick(list.getAdapter().getView(weather, null, list), weather, weather);
        until(() -> "weather-1".equals(d.section("screensaver").get("widget").getAsString()));
        // Going back after the change must hand RESULT_OK to the display screen.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Empties the app map again, since TestApp.DEVICE is static and later tests would
        // otherwise see these apps.
        d.apps.clear();
    }
}
