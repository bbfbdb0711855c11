/*
 * Checks the settings that list the provider's stores, countries and products for a signed-in
 * user. Each test first calls signedIn to obtain the credentials object the device keeps, then
 * seeds PROVIDER with stores, countries or products. It opens the list setting through tapSetting,
 * with a sibling credentials setting of class appfigures_auth holding those credentials. Store and
 * country settings open a dialog in place, while the product setting starts its own screen and is
 * also given the chosen stores. Each test waits until the device holds a one-element array and
 * checks the id kept.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import static com.solnenix.jalvazo.pelraro.config.SignInFixture.build;
import static com.solnenix.jalvazo.pelraro.config.SignInFixture.stored;
import static com.solnenix.jalvazo.pelraro.config.SignInFixture.tapSetting;
import static com.solnenix.jalvazo.pelraro.config.appfigures.AppFiguresLoginPreferenceActivityTest.PROVIDER;
import static com.solnenix.jalvazo.pelraro.config.appfigures.AppFiguresLoginPreferenceActivityTest.signedIn;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The AppFigures store, country and product settings: after the AppFigures sign-in each lists what the provider holds
 * for the signed-in user (products only of the stores chosen) and the device keeps the choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class AppFiguresStorePreferenceTest {

    /**
     * JsonParser.parseString is lenient, which lets the JSON texts below use single quotes and
     * bare keys.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Schema property for an array setting whose items carry the given class, which selects what
     * the setting lists.
     */
    private static JsonObject list(String itemClass) {
        return json("{type:'array', items:{type:'object', class:'" + itemClass + "'}}");
    }

    private static JsonObject auth() {
        return json("{type:'object', class:'appfigures_auth', _client_key:'ck', _client_secret:'cs'}");
    }

    /** Taps the widget's list setting, checks the second of the two rows its dialog lists and saves; returns the id kept by the device. */
    private static String choose(String email, String itemClass, JsonObject credentials, String idKey) throws Exception {
        // A null intent shows the list setting edits in a dialog rather than starting a screen.
        assertNull(tapSetting(email, list(itemClass), auth(), credentials));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.findViewById(android.R.id.list);
        // Rows arrive from the provider after the dialog opens; waiting for both makes row 1 the
        // second entry.
        until(() -> rows.getAdapter() != null && rows.getCount() == 2);
        rows.performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> stored() != null && stored().isJsonArray());
        // Exactly one element: only the row checked is kept.
        assertEquals(1, stored().getAsJsonArray().size());
        return stored().getAsJsonArray().get(0).getAsJsonObject().get(idKey).getAsString();
    }

    @Test
    public void storeAndCountryChosenFromTheProvidersListsAreKeptByTheDevice() throws Exception {
        JsonObject credentials = signedIn("stores@example.com");
        // Seeded after sign-in and before the setting is tapped, so the dialog's request finds
        // them.
        PROVIDER.stores.add("apple", json("{id:'apple', name:'Apple'}"));
        PROVIDER.stores.add("google_play", json("{id:'google_play', name:'Google Play'}"));
        PROVIDER.countries.add("FR", json("{iso:'FR', name:'France', apple_store_no:143442}"));
        PROVIDER.countries.add("DE", json("{iso:'DE', name:'Germany', apple_store_no:143443}"));
        // Listed by name: the second row is Google Play, then Germany.
        assertEquals("google_play", choose("stores-store@example.com", "appfigures_store", credentials, "id"));
        // Each choice passes a different email to tapSetting, so each one sets up its own account
        // and device.
        assertEquals("DE", choose("stores-country@example.com", "appfigures_country", credentials, "iso"));
    }

    @Test
    public void productsOfTheChosenStoresAreKeptByTheDevice() throws Exception {
        JsonObject credentials = signedIn("products@example.com");
        // Two products of the signed-in user in different stores; only the google_play one matches
        // the stores setting given below.
        PROVIDER.addProduct("ann@apps.example", "p1", "Puzzle", "com.example.puzzle", "google_play");
        PROVIDER.addProduct("ann@apps.example", "p2", "Atlas", "com.example.atlas", "apple");
        AppFiguresProductsWidgetPreferenceActivity screen = build(AppFiguresProductsWidgetPreferenceActivity.class,
                tapSetting("products-list@example.com", list("appfigures_product"), Map.of("credentials", auth(), "stores", list("appfigures_store")),
                        Map.of("credentials", credentials, "stores", JsonParser.parseString("[{id:'google_play', name:'Google Play'}]"))));
        RecyclerView rows = screen.findViewById(android.R.id.list);
        // Waits for the single matching product before selecting.
        until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // Select-all checks the one row, and leaving the screen with back is what leads to the
        // stored value awaited below.
        shadowOf(screen).clickMenuItem(R.id.action_select_all);
        screen.onBackPressed();
        until(() -> stored() != null && stored().isJsonArray());
        assertEquals(1, stored().getAsJsonArray().size());
        // Only p1, the google_play product, is kept.
        assertEquals("p1", stored().getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString());
    }
}
