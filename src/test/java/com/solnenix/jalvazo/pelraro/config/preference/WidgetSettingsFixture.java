package com.solnenix.jalvazo.pelraro.config.preference;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.grid;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.pelraro.config.general.WidgetConfigFragment;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;
import com.solnenix.jalvazo.ui.device.widgets.PelraRoDisplayable;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * The weather widget's settings, opened on the widgets screen as the user opens them (the stand-in app is given its
 * settings schema and descriptor by stubs.device.WidgetSettingsRoutes.describe), and its editors' dialogs.
 */
public final class WidgetSettingsFixture {

    private WidgetSettingsFixture() {
    }

    /** The weather widget's setting as the device holds it, as text (an object as JSON; null: none). */
    public static String setting(String key) {
        synchronized (TestApp.DEVICE) {
            JsonObject s = TestApp.DEVICE.apps.get("com.test.weather").getAsJsonObject("widgets")
                    .getAsJsonObject("w-weather").getAsJsonObject("settings");
            // Primitives come back as their text, so a stored number 5 reads "5"; objects and
            // arrays come back as JSON. A missing key gives null.
            return !s.has(key) ? null : s.get(key).isJsonPrimitive() ? s.get(key).getAsString() : s.get(key).toString();
        }
    }

    /** Opens the weather widget's settings as the user does. */
    public static ListView openSettings(DeviceWidgetsActivity screen) throws Exception {
        return openSettings(screen, "com.test.weather");
    }

    /** Opens the settings of the widget of app pkg as the user does: selects its cell, then taps it again. */
    public static ListView openSettings(DeviceWidgetsActivity screen, String pkg) throws Exception {
        // at stays -1 when no cell matches; when several match, the last one wins.
        int at = -1;
        for (int i = 0; i < grid(screen).getAdapter().getCount(); i++) {
            Object item = grid(screen).getAdapter().getItem(i);
            // Only items of type 0 that belong to app pkg count.
            if (item instanceof PelraRoDisplayable && ((PelraRoDisplayable) item).type == 0
                    && pkg.equals(((PelraRoDisplayable) item).app.getPackageName())) at = i;
        }
        final int position = at;
        // The first tap selects the widget, a tap on the selected one opens its settings.
        for (int tap = 0; tap < 2 && !shown(screen); tap++) {
            grid(screen).performItemClick(grid(screen).getChildAt(position), position, grid(screen).getItemIdAtPosition(position));
            until(() -> true); // one turn of the looper and services
        }
        // Still waits when two taps have not yet brought the rows in.
        until(() -> shown(screen));
        return list(screen);
    }

    private static boolean shown(DeviceWidgetsActivity screen) {
        // A list with no adapter or no rows counts as not open.
        return list(screen) != null && list(screen).getAdapter() != null && list(screen).getAdapter().getCount() > 0;
    }

    private static ListView list(DeviceWidgetsActivity screen) {
        // The widgets fragment holds the settings fragment in its drawer.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                // Only a WidgetConfigFragment that has its view counts; the first one found is
                // used.
                if (c instanceof WidgetConfigFragment && c.getView() != null) {
                    return c.getView().findViewById(android.R.id.list);
                }
            }
        }
        // Null when no settings fragment is showing.
        return null;
    }

    /** The titles the list's rows show, in order. */
    public static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(android.R.id.title);
            // A row without a title view adds null, so indexes stay aligned with the adapter's
            // positions.
            titles.add(title == null ? null : String.valueOf(title.getText()));
        }
        return titles;
    }

    /** Taps the row titled title, as the user does. */
    public static void tap(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Rows are matched by their preference's title, and only BasePreference items count.
            if (row instanceof BasePreference && title.equals(String.valueOf(((BasePreference) row).getTitle()))) {
                // No view is passed, so the list's click handling gets only the position and the
                // id.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails at once when no row has that title.
        throw new AssertionError("no row " + title);
    }

    /** Taps the row titled title and returns the editor dialog it opens. */
    public static Dialog edit(ListView list, String title) throws Exception {
        tap(list, title);
        // Waits until some dialog is showing, then takes the latest one as the row's editor.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The first view of class cls in root's tree (root itself included), or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> cls) {
        // Searches depth first, root before its children and children in order, and returns the
        // first match.
        if (cls.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses the dialog's OK button. */
    public static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
