/*
 * Drives a widget setting as a user would, for the sign-in and list-setting tests. tapSetting has
 * WidgetsFixture create an account owning a device. Holding the TestApp.DEVICE monitor, it writes
 * a settings schema into every app the device reports: the given property as "auth", plus any
 * other settings together with their stored values. It then opens the widgets screen, taps the
 * clock widget twice and taps the last settings row. build turns the returned intent into a
 * running activity, stored reads what the device ended up holding, and enter fills a text
 * setting's dialog.
 */
package com.solnenix.jalvazo.pelraro.config;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.APP;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.pelraro.config.general.WidgetConfigFragment;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;
import com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * A widget whose one setting signs in to a provider, opened as the user does: the device's widgets screen, the
 * selected widget tapped for its settings, the setting's row tapped; the screen the setting starts is built.
 */
public final class SignInFixture {

    /**
     * The app and widget whose settings stored reads and tapSetting writes; they must exist on the
     * device after WidgetsFixture.device, or the chained lookups throw NullPointerException.
     */
    public static final String PKG = "com.jalvazo.clock";
    public static final String UUID = "w-clock";

    private SignInFixture() {
    }

    /** The setting "auth" (the one the tests tap), as the device stores it. */
    public static JsonElement stored() {
        synchronized (TestApp.DEVICE) {
            JsonObject settings = TestApp.DEVICE.apps.get(PKG).getAsJsonObject("widgets").getAsJsonObject(UUID).getAsJsonObject("settings");
            // Null both while the widget has no settings object and while it has no auth entry, so
            // callers poll until this turns non-null.
            return settings == null ? null : settings.get("auth");
        }
    }

    /** Signs in an account owning the device whose clock widget has the setting and taps it; returns the intent it starts (null for a setting edited in place). */
    public static Intent tapSetting(String email, JsonObject property) throws Exception {
        // No other settings, so the schema holds only auth.
        return tapSetting(email, property, Map.of(), Map.of());
    }

    /** The same with a second setting "credentials" of the widget (not shown), which already holds the value given. */
    public static Intent tapSetting(String email, JsonObject property, JsonObject credentials, JsonElement value) throws Exception {
        // Wraps the single extra setting in one-entry maps for the general overload.
        return tapSetting(email, property, Map.of("credentials", credentials), Map.of("credentials", value));
    }

    /** The same with more settings of the widget (not shown), by id: their schema properties and the values they hold. */
    public static Intent tapSetting(String email, JsonObject property, Map<String, JsonObject> others, Map<String, JsonElement> values) throws Exception {
        // The device is set up first, because the loop below writes into the apps it holds, and
        // the schema is written before the screen opens.
        long device = WidgetsFixture.device(email, "manual");
        synchronized (TestApp.DEVICE) {
            // Mutates the caller's object, giving it the id auth, the same id the descriptor row
            // below names.
            property.addProperty("id", "auth");
            JsonObject properties = new JsonObject();
            properties.add("auth", property);
            for (Map.Entry<String, JsonObject> other : others.entrySet()) {
                // The other settings' objects are mutated the same way, each taking its map key as
                // id.
                other.getValue().addProperty("id", other.getKey());
                properties.add(other.getKey(), other.getValue());
                JsonObject widget = TestApp.DEVICE.apps.get(PKG).getAsJsonObject("widgets").getAsJsonObject(UUID);
                // Creates the settings object when it is absent or is not an object, for example
                // JSON null, so the values can be added to it.
                if (!widget.has("settings") || !widget.get("settings").isJsonObject()) widget.add("settings", new JsonObject());
                // An id missing from values yields null, which Gson's add stores as JSON null.
                widget.getAsJsonObject("settings").add(other.getKey(), values.get(other.getKey()));
            }
            JsonObject schema = TestApp.DEVICE.obj("$schema", "http://json-schema.org/draft-04/schema", "type", "object", "properties", properties);
            JsonArray descriptor = new JsonArray();
            // The descriptor names only auth, so the other settings sit in the schema and hold
            // values but get no row; the list shows the widget's name, then this one setting.
            descriptor.add(TestApp.DEVICE.obj("id", "auth", "title", "Sign in"));
            // Every app on the device receives the same schema and descriptor objects, not only
            // PKG.
            for (JsonObject app : TestApp.DEVICE.apps.values()) {
                app.add("settings_schema", schema);
                app.add("settings_descriptor", descriptor);
            }
        }
        DeviceWidgetsActivity screen = WidgetsFixture.open(device);
        GridView grid = WidgetsFixture.grid(screen);
        // The first tap selects the widget, the next opens its settings.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        ListView[] list = new ListView[1];
        // The one-element array lets the lambda hand out the list it found; polling waits until
        // the config fragment has a view and its list has rows.
        until(() -> (list[0] = settingsList(screen)) != null && list[0].getCount() > 0);
        // The setting is the last row (the widget's name comes first).
        int row = list[0].getCount() - 1;
        // No child view is passed; the row number serves as both position and id.
        list[0].performItemClick(null, row, row);
        // Runs the work posted by the tap, so any activity start has happened before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the tap opened a dialog in place; reading the intent also removes it from
        // Robolectric's queue of started activities.
        return shadowOf(APP).getNextStartedActivity();
    }

    /** The screen the intent names, built and shown. */
    public static <T extends Activity> T build(Class<T> cls, Intent intent) {
        // setup drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Taps a text row of a settings list and enters the text in its editor. */
    public static void enter(ListView list, int row, String text) {
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes the row opened an AlertDialog whose EditText has id android.R.id.text1;
        // otherwise the cast or setText fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's posted work finish before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks one level down: the config fragment is a child of a fragment of the activity, not in
     * the activity's own manager. Returns null until that fragment exists and has a view.
     */
    private static ListView settingsList(DeviceWidgetsActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof WidgetConfigFragment && child.getView() != null) {
                    return child.getView().findViewById(android.R.id.list);
                }
            }
        }
        return null;
    }
}
