/*
 * Builds a device for an account, describes its clock widget with an icon setting, and opens the
 * widgets screen; each instance keeps the email and the screen. gallery opens the icon chooser
 * through the widget's settings, and setting reads a stored value back from the device's state.
 * position waits until a cloud icon with a given id appears in the gallery grid.
 */
package com.solnenix.jalvazo.pelraro.config.icon;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;

import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.model.web.IconInfo;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;
import com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture;

import stubs.device.WidgetSettingsRoutes;

/**
 * A signed-in account whose device's clock widget has an icon setting (class "icon"), the cloud's
 * icon categories, and the widgets screen open.
 */
public final class IconFixture {

    /**
     * Package of the widget whose settings are described and read back.
     */
    public static final String PKG = "com.jalvazo.clock";
    /** The cloud's icon category where new icons go. */
    public static final long ANIMALS = 2;

    public final String email;
    public final DeviceWidgetsActivity screen;

    public IconFixture(String email) throws Exception {
        this.email = email;
        long deviceId = WidgetsFixture.device(email, "manual");
        // Described before the screen opens.
        WidgetSettingsRoutes.describe(TestApp.DEVICE, PKG, "icon");
        screen = WidgetsFixture.open(deviceId);
    }

    /** The clock widget's setting key as the device holds it, or null. */
    public static JsonElement setting(String key) {
        // Reads the widget's settings under the DEVICE lock.
        synchronized (TestApp.DEVICE) {
            return TestApp.DEVICE.apps.get(PKG).getAsJsonObject("widgets").getAsJsonObject("w-clock")
                    .getAsJsonObject("settings").get(key);
        }
    }

    /** Opens the gallery as the user does: the clock widget's settings, then its icon row. */
    public AlertDialog gallery() throws Exception {
        // openSettings opens the widget's settings and edit taps the row titled "Icon", whose
        // editor is an AlertDialog.
        return (AlertDialog) WidgetSettingsFixture.edit(WidgetSettingsFixture.openSettings(screen, PKG), "Icon");
    }

    /** The gallery grid's position of the cloud icon of that id, once it is listed and shown. */
    public static int position(GridView grid, long id) throws Exception {
        // Holds the matching position, and stays -1 until one is found.
        int[] at = {-1};
        until(() -> {
            // Every item is scanned, so if an id appears twice the last position wins.
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                Object item = grid.getAdapter().getItem(i);
                if (item instanceof IconInfo && ((IconInfo) item).getId() == id) at[0] = i;
            }
            // The grid must also have laid out a child at that position, so a click on it has a
            // view to find.
            return at[0] >= 0 && grid.getChildCount() > at[0];
        });
        return at[0];
    }
}
