/*
 * Walks the weather widget's alarms setting end to end. It opens the device's widgets screen and
 * its settings, taps Alarms and adds an alarm at 6:30 through the time picker. It then returns to
 * the list and reopens that alarm to turn snooze off. Each step is checked against what
 * TestApp.DEVICE stores under the widget's settings, polled with until because the saves do not
 * land at once. The JobWork shadow is installed for the whole class.
 */
package com.solnenix.jalvazo.pelraro.config.alarms;

import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.tap;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.openSettings;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.device;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.open;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.WidgetSettingsRoutes;

/** The alarms of a widget: opened from its settings, an alarm added, then edited, each kept by the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class AlarmsListActivityTest {

    private static JsonObject alarm() {
        synchronized (TestApp.DEVICE) {
            // Reads under the DEVICE monitor; null while there is no alarms entry or it holds
            // other than exactly one alarm, so polls wait for the single alarm the test creates.
            JsonObject s = TestApp.DEVICE.apps.get("com.test.weather").getAsJsonObject("widgets")
                    .getAsJsonObject("w-weather").getAsJsonObject("settings");
            JsonArray alarms = s.has("alarms") ? s.getAsJsonArray("alarms") : new JsonArray();
            return alarms.size() == 1 ? alarms.get(0).getAsJsonObject() : null;
        }
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the activity's next started intent and fails unless it names cls; the target is
        // then built from that intent, as the platform would start it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void alarmIsAddedThenEdited() throws Exception {
        long deviceId = device("alarms@example.com", "manual");
        // Runs before the screen opens, so the settings it gives the weather app are already there
        // when the list loads.
        WidgetSettingsRoutes.describe(TestApp.DEVICE, "com.test.weather");
        DeviceWidgetsActivity screen = open(deviceId);
        ListView settings = openSettings(screen);
        tap(settings, "Alarms");
        AlarmsListActivity list = next(screen, AlarmsListActivity.class);

        list.findViewById(R.id.add_alarm_button).performClick();
        AlarmsAddOrEditActivity add = next(list, AlarmsAddOrEditActivity.class);
        add.findViewById(R.id.alarm_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Only the time is chosen; snooze keeps the new alarm's default, which the assertion below
        // expects to be on.
        picker.updateTime(6, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // startsWith allows the stored time to carry more after 06:30, such as seconds.
        until(() -> alarm() != null && alarm().get("time").getAsString().startsWith("06:30"));
        assertTrue(alarm().get("snooze").getAsBoolean());

        // Back on the list with the new alarm; it is opened again and its snooze turned off.
        add.onBackPressed();
        // The list started the editor for a result; Robolectric does not route it back, so the
        // editor's result intent is delivered to the list by hand.
        Intent result = shadowOf(add).getResultIntent();
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        ListView alarms = list.findViewById(android.R.id.list);
        // Robolectric lays out no list rows by itself; populateItems creates the child views so
        // getChildAt(0) is not null.
        shadowOf(alarms).populateItems();
        alarms.performItemClick(alarms.getChildAt(0), 0, alarms.getItemIdAtPosition(0));
        AlarmsAddOrEditActivity editor = next(list, AlarmsAddOrEditActivity.class);
        editor.findViewById(R.id.snooze).performClick();
        // Snooze turns off while the time stays 06:30, and alarm() would return null with two
        // alarms, so the edit changed the existing alarm rather than adding one.
        until(() -> alarm() != null && !alarm().get("snooze").getAsBoolean());
        assertTrue(alarm().get("time").getAsString().startsWith("06:30"));
    }
}
