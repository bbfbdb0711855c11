package com.solnenix.jalvazo.pelraro.config.preference;

import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.edit;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.find;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.ok;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.openSettings;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.setting;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.titles;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.device;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.open;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.TestApp;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.device.WidgetSettingsRoutes;

/** A widget's settings opened from the widgets screen: its descriptor's preferences, edited and sent to the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class WidgetSettingsTest {

    @Test
    public void descriptorPreferencesAreShownAndEditedValuesSentToTheDevice() throws Exception {
        long deviceId = device("prefs@example.com", "manual");
        WidgetSettingsRoutes.describe(TestApp.DEVICE, "com.test.weather");
        ListView list = openSettings(open(deviceId));
        // The expected rows, in order, are the seven titles from the descriptor. The check on the
        // last visible position confirms that more than the first row was laid out.
        assertEquals(Arrays.asList("Name", "Forecast", "Title", "Days", "Update at", "Units", "Alarms"), titles(list));
        assertTrue(list.getLastVisiblePosition() > 0);

        Dialog text = edit(list, "Title");
        find(text.getWindow().getDecorView(), EditText.class).setText("My weather");
        ok(text);
        // Saving is not synchronous, so the test polls the device's stored value instead of
        // reading it right after OK.
        until(() -> "My weather".equals(setting("title")));

        Dialog number = edit(list, "Days");
        EditText days = find(number.getWindow().getDecorView(), EditText.class);
        days.setText("5");
        ok(number);
        until(() -> "5".equals(setting("days")));

        Dialog time = edit(list, "Update at");
        TimePicker picker = find(time.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(7);
        picker.setMinute(45);
        ok(time);
        // Hour 7 and minute 45 are stored as "07:45", so both parts are zero-padded to two digits.
        until(() -> "07:45".equals(setting("update_at")));

        Dialog units = edit(list, "Units");
        AbsListView choices = find(units.getWindow().getDecorView(), AbsListView.class);
        // Position 1 is the second choice, and the device then stores "imperial".
        choices.performItemClick(null, 1, 1);
        // A pick is confirmed after a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        until(() -> "imperial".equals(setting("units")));
        // The title edited first is still stored after three later edits, so a save does not drop
        // keys that were saved earlier.
        assertEquals("My weather", setting("title"));
    }

    @Test
    public void ruleTitleReadsATextSettingHoldingAQuote() throws Exception {
        long deviceId = device("rule@example.com", "manual");
        // With the extra names passed here, the list shrinks to the three rows asserted below.
        WidgetSettingsRoutes.describe(TestApp.DEVICE, "com.test.weather", "title", "alarms");
        synchronized (TestApp.DEVICE) {
            JsonObject app = TestApp.DEVICE.apps.get("com.test.weather");
            // The stored title holds a single quote, the same character the rule uses to delimit
            // its literals.
            app.getAsJsonObject("widgets").getAsJsonObject("w-weather").getAsJsonObject("settings")
                    .addProperty("title", "O'Brien");
            JsonArray rules = new JsonArray();
            // The rule "named" succeeds when the title setting is not empty, giving the row title
            // "Named alarms", and fails back to "Alarms".
            rules.add(TestApp.DEVICE.obj("id", "named", "rule", "@schema:'title' != ''",
                    "result_success", "Named alarms", "result_failed", "Alarms"));
            app.add("settings_descriptor_rules", rules);
            // Entry 1 of the descriptor takes its title from the rule. Because the title is
            // "O'Brien", the row reads "Named alarms".
            app.getAsJsonArray("settings_descriptor").get(1).getAsJsonObject().addProperty("title", "@rule:'named'");
        }
        assertEquals(Arrays.asList("Name", "Title", "Named alarms"), titles(openSettings(open(deviceId))));
    }

    @Test
    public void numberOutsideTheSchemaBoundsIsRefusedOnScreen() throws Exception {
        long deviceId = device("bounds@example.com", "manual");
        WidgetSettingsRoutes.describe(TestApp.DEVICE, "com.test.weather");
        Dialog number = edit(openSettings(open(deviceId)), "Days");
        // The test name marks 9 as outside the schema bounds for days, while 5 was accepted in the
        // first test.
        find(number.getWindow().getDecorView(), EditText.class).setText("9");
        ok(number);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(number.isShowing());
        // No value stored means nothing was sent for days, and the dialog stays open for
        // correction.
        assertNull(setting("days"));
    }

    @Test
    public void incompleteInputIsRefusedOnScreen() throws Exception {
        long deviceId = device("incomplete@example.com", "manual");
        WidgetSettingsRoutes.describe(TestApp.DEVICE, "com.test.weather");
        synchronized (TestApp.DEVICE) {
            JsonObject properties = TestApp.DEVICE.apps.get("com.test.weather").getAsJsonObject("settings_schema")
                    .getAsJsonObject("properties");
            // A negative minimum makes a leading minus valid input, so "-" alone reaches the
            // number check as incomplete input rather than a bad character.
            properties.getAsJsonObject("days").addProperty("minimum", -7);
            properties.getAsJsonObject("title").addProperty("required", true);
        }
        ListView list = openSettings(open(deviceId));

        // A number allowing negatives, given only its sign.
        Dialog number = edit(list, "Days");
        find(number.getWindow().getDecorView(), EditText.class).setText("-");
        ok(number);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(number.isShowing());
        assertNull(setting("days"));
        // The refused dialog is still open, so it is dismissed before the Title dialog is opened.
        number.cancel();

        // A required text, given only blanks.
        Dialog text = edit(list, "Title");
        find(text.getWindow().getDecorView(), EditText.class).setText("   ");
        // A required text made only of blanks is refused at once: OK is disabled, and no toast
        // appears after pressing it.
        assertFalse(((AlertDialog) text).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}
