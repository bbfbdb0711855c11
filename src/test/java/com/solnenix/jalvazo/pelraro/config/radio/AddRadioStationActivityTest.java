package com.solnenix.jalvazo.pelraro.config.radio;

import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.openSettings;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.tap;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.titles;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.device;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.open;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.model.web.radio.RadioListItem;
import com.solnenix.jalvazo.pelraro.config.preference.ArrayPreferenceActivity;
import com.solnenix.jalvazo.pelraro.config.radio.vox.AddVoxStationActivity;
import com.solnenix.jalvazo.pelraro.config.radio.vox.VoxCountriesActivity;
import com.solnenix.jalvazo.pelraro.config.radio.vox.VoxGenresActivity;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.WidgetSettingsRoutes;

/** A widget's radio stations: one found in the directory by the phone's country, a country or a genre of its lists and added (then listed, and kept when a second is added); a station without a stream URL or a name refused. */
@RunWith(RobolectricTestRunner.class)
public class AddRadioStationActivityTest {

    /** The screen from started, built from a parcelled copy of its intent, as a phone hands it over. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Robolectric hands out started intents one at a time, so two calls on the same screen
        // return the first and then the second started screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails here, naming the screen that was really started, before any attempt to build the
        // wrong class.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The intent is written into a Parcel and read back, so every extra must survive
        // parcelling as it would between processes instead of being passed by reference.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(intent, 0);
        // Rewinds to the start so the read gets back the intent just written.
        parcel.setDataPosition(0);
        intent = parcel.readParcelable(Intent.class.getClassLoader());
        parcel.recycle();
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist when the caller looks them up.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Finds the row by its key string in the preference fragment held in R.id.container and calls
     * its click listener directly; a missing key or a row without a listener throws a
     * NullPointerException.
     */
    private static void click(Activity screen, int key) {
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.container);
        Preference row = fragment.findPreference(screen.getString(key));
        row.getOnPreferenceClickListener().onPreferenceClick(row);
    }

    private static JsonArray stations() {
        synchronized (TestApp.DEVICE) {
            JsonObject s = TestApp.DEVICE.apps.get("com.test.weather").getAsJsonObject("widgets")
                    .getAsJsonObject("w-weather").getAsJsonObject("settings");
            return s.has("stations") ? s.getAsJsonArray("stations") : new JsonArray();
        }
    }

    /** The station editor, opened as the user adds a station to the widget's "Stations" setting. */
    private static AddRadioStationActivity addStation(String email) throws Exception {
        // Registers a device for the account and keeps its id, which open uses to show that
        // device's widgets.
        long deviceId = device(email, "manual");
        WidgetSettingsRoutes.describe(TestApp.DEVICE, "com.test.weather", "stations");
        DeviceWidgetsActivity screen = open(deviceId);
        ListView settings = openSettings(screen);
        tap(settings, "Stations");
        ArrayPreferenceActivity array = next(screen, ArrayPreferenceActivity.class);
        // A new array setting opens empty: its toolbar and its empty view are both on screen.
        assertTrue(array.findViewById(R.id.toolbar).isShown() && array.findViewById(android.R.id.empty).isShown());
        shadowOf(array).clickMenuItem(R.id.v_add);
        return next(array, AddRadioStationActivity.class);
    }

    /** The directory's menu, opened as the user picks a station from the list for a new station of the widget. */
    private static AddVoxStationActivity openDirectory(String email) throws Exception {
        AddRadioStationActivity add = addStation(email);
        // The row for picking from the station list starts the directory's menu screen.
        click(add, R.string.ULabile_RadioStation_PickerStationListSelection);
        return next(add, AddVoxStationActivity.class);
    }

    /** Taps the one station the search dialog lists; returns its name as the device then stores it. */
    private static String pickTheOnlyResult() throws Exception {
        // The search dialog is the newest one shown, opened by the directory tap the caller made
        // just before.
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView results = search.findViewById(android.R.id.list);
        // Results come in later, so it polls until the list has rows; exactly one must then be
        // listed, which is why each test seeds a single matching station.
        until(() -> results.getAdapter().getCount() > 0);
        assertEquals(1, results.getAdapter().getCount());
        // getView builds the row for position 0 and performClick fires its click handler, as a tap
        // would.
        results.getAdapter().getView(0, null, results).performClick();
        // Waiting for a size of exactly 1 only ends when the device held no station before this
        // pick.
        until(() -> stations().size() == 1);
        // The name is read back from the device, not from the dialog, so the assertion covers what
        // was saved.
        return stations().get(0).getAsJsonObject().get("name").getAsString();
    }

    /** The manual entry dialog of the station editor, filled with the name "My radio" and the stream URL. */
    private static AlertDialog manualEntry(AddRadioStationActivity add, String stream) {
        // This row opens the manual entry dialog, which becomes the latest dialog.
        click(add, R.string.ULabile_RadioStation_PickerStationManualSelection);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_add_radio_station_name)).setText("My radio");
        ((TextView) dialog.findViewById(R.id.dialog_add_radio_station_stream)).setText(stream);
        // Returned without being submitted, so each test decides whether to press OK or to fire
        // the field's editor action.
        return dialog;
    }

    /** Opens the list the directory menu's row starts (countries or genres) and taps its entry of that name. */
    private static void browse(AddVoxStationActivity vox, int row, Class<? extends Activity> list, String name) throws Exception {
        click(vox, row);
        ListView entries = next(vox, list).findViewById(android.R.id.list);
        // The list fills after the screen opens, so it polls for an adapter that has rows.
        until(() -> entries.getAdapter() != null && entries.getAdapter().getCount() > 0);
        assertTrue(entries.isShown());
        // Clicks every entry whose name matches; with no match nothing is clicked and the later
        // pickTheOnlyResult keeps waiting for results.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (name.equals(((RadioListItem) entries.getAdapter().getItem(i)).getName())) entries.performItemClick(null, i, i);
        }
    }

    /**
     * Two countries are seeded, one station each; only the station of the phone's country may come
     * back from the countries row.
     */
    @Test
    public void stationFoundByThePhonesCountryIsAdded() throws Exception {
        TestApp.RADIO.addCountry(840, "US", "United States");
        TestApp.RADIO.addCountry(826, "GB", "United Kingdom");
        TestApp.RADIO.addStation("Jazz Coast", 840, Collections.singletonList("http://127.0.0.1:9/jazz.mp3"));
        TestApp.RADIO.addStation("London Talk", 826, Collections.singletonList("http://127.0.0.1:9/talk.mp3"));
        AddVoxStationActivity vox = openDirectory("radio@example.com");
        click(vox, R.string.prefs_key_vox_actions_category_countries);
        assertEquals("Jazz Coast", pickTheOnlyResult());
        assertEquals("http://127.0.0.1:9/jazz.mp3", stations().get(0).getAsJsonObject().getAsJsonArray("streams").get(0).getAsString());
        // Back on the Stations list, which shows it; a second station added from there keeps the first on the device.
        ArrayPreferenceActivity array = next(vox, ArrayPreferenceActivity.class);
        assertEquals(Collections.singletonList("Jazz Coast"), titles(array.findViewById(android.R.id.list)));
        shadowOf(array).clickMenuItem(R.id.v_add);
        // The second station comes from the manual dialog with the name "My radio".
        AlertDialog dialog = manualEntry(next(array, AddRadioStationActivity.class), "http://127.0.0.1:9/mine.mp3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new station is appended: the count reaches 2 and the first saved station stays at
        // index 0.
        until(() -> stations().size() == 2);
        assertEquals("Jazz Coast", stations().get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void stationOfACountryPickedFromTheDirectorysListIsAdded() throws Exception {
        TestApp.RADIO.addCountry(250, "FR", "France");
        TestApp.RADIO.addStation("Paris Musette", 250, Collections.singletonList("http://127.0.0.1:9/musette.mp3"));
        // In this menu the row keyed favorites is the one that opens the countries list.
        browse(openDirectory("radio-country@example.com"), R.string.prefs_key_vox_actions_category_favorites, VoxCountriesActivity.class, "France");
        assertEquals("Paris Musette", pickTheOnlyResult());
    }

    @Test
    public void stationOfAGenrePickedFromTheDirectorysListIsAdded() throws Exception {
        TestApp.RADIO.addCountry(276, "DE", "Germany");
        TestApp.RADIO.addGenre(7, "Blues");
        // This station carries genre 7 as well as its country, so the genre list can find it.
        TestApp.RADIO.addStation("Delta Blues", 276, Collections.singletonList("http://127.0.0.1:9/blues.mp3"), 7);
        // The row keyed presets is the one that opens the genres list.
        browse(openDirectory("radio-genre@example.com"), R.string.prefs_key_vox_actions_category_presets, VoxGenresActivity.class, "Blues");
        assertEquals("Delta Blues", pickTheOnlyResult());
    }

    @Test
    public void stationWithoutAStreamUrlIsRefused() throws Exception {
        // The stream field is left empty while the name is filled.
        AlertDialog dialog = manualEntry(addStation("manual-radio@example.com"), "");
        TextView stream = dialog.findViewById(R.id.dialog_add_radio_station_stream);
        // OK stays disabled while the stream field is empty.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The Done key on the empty stream field sets an error on its layout and leaves the dialog
        // open.
        stream.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(((TextInputLayout) dialog.findViewById(R.id.dialog_add_radio_station_layout_stream)).getError());
        assertTrue(dialog.isShowing());
        // Typing a URL enables OK again; nothing is saved, since OK is never pressed.
        stream.setText("http://127.0.0.1:9/mine.mp3");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(0, stations().size());
    }

    @Test
    public void stationWithoutANameIsRefusedFromTheStreamFieldsAction() throws Exception {
        // The name is cleared after the dialog was filled, so only the name is missing.
        AlertDialog dialog = manualEntry(addStation("manual-radio-noname@example.com"), "http://127.0.0.1:9/mine.mp3");
        ((TextView) dialog.findViewById(R.id.dialog_add_radio_station_name)).setText("");
        ((TextView) dialog.findViewById(R.id.dialog_add_radio_station_stream)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done from the stream field checks the name as well: the dialog stays open, the name
        // layout shows an error and no station is saved.
        assertTrue(dialog.isShowing());
        assertNotNull(((TextInputLayout) dialog.findViewById(R.id.dialog_add_radio_station_layout_name)).getError());
        assertEquals(0, stations().size());
    }
}
