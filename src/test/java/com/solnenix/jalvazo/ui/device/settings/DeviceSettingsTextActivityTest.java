/*
 * Tests the scroll-type preference of the display-text screen. open() lists a device, gives
 * TestApp.DEVICE a scrolling text, opens the screen through the settings entry and waits for the
 * summary to show the device's title. The first test changes the type through the preference's
 * dialog and reads back what the device holds. The second test calls the change listener with an
 * empty text and listens for the service's finished broadcast. It then starts the service directly
 * with no text and expects the error to come out of until.
 */
package com.solnenix.jalvazo.ui.device.settings;

import static com.solnenix.jalvazo.ui.device.settings.DeviceSettingsDisplayActivityTest.find;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.APP;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.device;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.tap;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.model.device.DeviceInfoDisplayText;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.ui.preference.DisplayTextScrollTypePreference;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The device's display text, opened from its settings: its text from the device, another picked from the device's list; an empty text refused. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DeviceSettingsTextActivityTest {

    /**
     * Null until the fragment has loaded its preferences, which is why callers test it inside
     * until.
     */
    private static DisplayTextScrollTypePreference type(DeviceSettingsTextActivity screen) {
        return (DisplayTextScrollTypePreference) find(screen, R.string.PREF_KEY_SCROLL_TYPE_DISPLAY);
    }

    /**
     * The device's current scroll type, read straight from TestApp.DEVICE rather than from the
     * screen.
     */
    private static String deviceText() {
        return TestApp.DEVICE.section("display").getAsJsonObject("text").get("scroll_type").getAsString();
    }

    private static DeviceSettingsTextActivity open(String email) throws Exception {
        long id = device(email);
        // Reset before each screen opens, so every test starts with scroll type scroll and the
        // same title.
        TestApp.DEVICE.section("display").add("text", TestApp.DEVICE.obj("title", "Scrolling", "scroll_type", "scroll", "supports_speed_change", true, "scroll_speed", 0.5));
        DeviceSettingsTextActivity screen = Robolectric.buildActivity(DeviceSettingsTextActivity.class, tap(id, R.string.TEXT_KEY)).setup().get();
        // Waits on the summary, which is the title the device sent, so the screen holds the
        // device's values before any change.
        until(() -> type(screen) != null && "Scrolling".equals(String.valueOf(type(screen).getSummary())));
        return screen;
    }

    @Test
    public void showsTheDevicesTextAndSetsOneOfTheDevicesList() throws Exception {
        DeviceSettingsTextActivity screen = open("text@example.com");
        ((PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_container)).getPreferenceScreen().onItemClick(null, null, 0, 0);
        // The dialog exists only because the preference screen item at position 0 was clicked on
        // the line above.
        ListView list = type(screen).getDialog().findViewById(android.R.id.list);
        until(() -> list.getCount() == 3);
        // Position 1 is checked, the device's current type, scroll.
        assertEquals(1, list.getCheckedItemPosition());

        // Position 2 is picked; the waits below expect it to set the device to once and the
        // summary to Scroll once.
        list.performItemClick(null, 2, 2);
        until(() -> "once".equals(deviceText()));
        assertEquals("Scroll once", type(screen).getSummary());
        // Puts the device text back for later tests that share TestApp.DEVICE.
        TestApp.DEVICE.section("display").add("text", TestApp.DEVICE.obj("title", "Scrolling", "scroll_type", "scroll", "supports_speed_change", true, "scroll_speed", 0.5));
    }

    @Test
    public void refusesAnEmptyText() throws Exception {
        DeviceSettingsTextActivity screen = open("empty-text@example.com");
        Intent[] finished = new Intent[1];
        // Registered before the change, so the finished broadcast, sent while until runs the
        // service, is not missed.
        LocalBroadcastManager.getInstance(APP).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[0] = intent;
            }
        }, new IntentFilter(DeviceSettingsService.ACTION_DEVICE_SET_DISPLAY_TEXT_FINISHED));
        type(screen).getOnPreferenceChangeListener().onPreferenceChange(type(screen), new DeviceInfoDisplayText());
        until(() -> finished[0] != null);
        assertTrue(finished[0].hasExtra(DeviceSettingsService.EXTRA_EXCEPTION));
        // The refused text left the device's scroll type unchanged.
        assertEquals("scroll", deviceText());

        BaseDeviceSettingsFragment fragment = (BaseDeviceSettingsFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_container);
        // Starts the service with a null text; until runs onHandleIntent through reflection, so an
        // exception thrown there comes out wrapped in InvocationTargetException.
        DeviceSettingsService.setDisplayText(APP, "scroll_text", fragment.getAccount(), fragment.getDevice(), null);
        // The condition never holds, so until would otherwise end in an assertion failure after
        // all its rounds; the expected ending is the service's exception, cut short on the first
        // round.
        InvocationTargetException refused = assertThrows(InvocationTargetException.class, () -> until(() -> false));
        assertTrue(refused.getCause() instanceof IllegalArgumentException);
    }
}
