package com.solnenix.jalvazo.pelraro.config.icon;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.APP;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.grid;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;

import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.model.web.IconInfo;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;
import com.solnenix.jalvazo.ui.device.widgets.PelraRoDisplayable;
import com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture;
import com.solnenix.jalvazo.ui.store.StoreFixture;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A signed-in account whose device's clock widget has an icon setting (class "icon"), icon
 * categories in the cloud, and the widgets screen open.
 */
public final class IconFixture {

    public static final String PKG = "com.jalvazo.clock";
    public static final long ANIMALS = 2;
    private static boolean categories;

    public final String email;
    public final long deviceId;
    public final DeviceWidgetsActivity screen;

    public IconFixture(String email) throws Exception {
        this.email = email;
        deviceId = WidgetsFixture.device(email, "manual");
        StoreFixture.initImages(RuntimeEnvironment.getApplication());
        synchronized (TestApp.CLOUD) {
            if (!categories) {
                TestApp.CLOUD.addIconCategory(ANIMALS, "Animals", 1, false);
                TestApp.CLOUD.addIconCategory(1, "My icons", 0, true);
                categories = true;
            }
        }
        synchronized (TestApp.DEVICE) {
            JsonObject app = TestApp.DEVICE.apps.get(PKG);
            JsonObject properties = new JsonObject();
            properties.add("icon", TestApp.DEVICE.obj("id", "icon", "type", "object", "class", "icon"));
            app.add("settings_schema", TestApp.DEVICE.obj("type", "object", "properties", properties));
            JsonArray descriptor = new JsonArray();
            descriptor.add(TestApp.DEVICE.obj("id", "icon", "title", "Icon"));
            app.add("settings_descriptor", descriptor);
        }
        screen = WidgetsFixture.open(deviceId);
    }

    /** The clock widget's setting key as the device holds it, or null. */
    public static JsonElement setting(String key) {
        synchronized (TestApp.DEVICE) {
            return TestApp.DEVICE.apps.get(PKG).getAsJsonObject("widgets").getAsJsonObject("w-clock")
                    .getAsJsonObject("settings").get(key);
        }
    }

    /** The clock widget as the widgets screen loaded it. */
    public PelraRoDisplayable clock() {
        for (int i = 0; i < grid(screen).getAdapter().getCount(); i++) {
            Object item = grid(screen).getAdapter().getItem(i);
            if (item instanceof PelraRoDisplayable && ((PelraRoDisplayable) item).type == 0
                    && PKG.equals(((PelraRoDisplayable) item).app.getPackageName())) return (PelraRoDisplayable) item;
        }
        throw new AssertionError("no clock widget");
    }

    /** The data the clock widget's icon setting hands to the editor (as IconWidgetPreference.edit builds it). */
    public ActivityWidgetPreference.ActivityPreferenceData data() {
        PelraRoDisplayable clock = clock();
        return new ActivityWidgetPreference.ActivityPreferenceData(deviceId, clock.app.getSettingsDescriptor().get(0),
                clock.app.getSettingsSchema().getProperties().get("icon"), "icon",
                new DeviceAppAndWidgetContainer(clock.app, clock.widget));
    }

    /** Opens the gallery of the clock widget's icon setting (as IconWidgetPreference.edit does) once it lists icons. */
    public AlertDialog gallery(BasePreference.DialogPreference2.EditorListener<Object> listener) throws Exception {
        new IconWidgetPreference.IconPickerPreferenceDialog(screen, data(), listener, "Icon", new IconWidgetPreference(screen), null).edit();
        AlertDialog gallery = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = gallery.findViewById(R.id.grid_view);
        until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0 && grid.getChildCount() > 0);
        return gallery;
    }

    /** The gallery grid's position of the cloud icon of that id. */
    public static int position(GridView grid, long id) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof IconInfo && ((IconInfo) item).getId() == id) return i;
        }
        throw new AssertionError("icon " + id + " not listed");
    }
}
