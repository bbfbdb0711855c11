package com.solnenix.jalvazo.pelraro.config.preference;

import static com.solnenix.jalvazo.pelraro.config.SignInFixture.build;
import static com.solnenix.jalvazo.pelraro.config.calendar.GCLoginPreferenceActivityTest.signInWithGoogle;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.edit;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.find;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.openSettings;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.setting;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.tap;
import static com.solnenix.jalvazo.pelraro.config.preference.WidgetSettingsFixture.titles;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.APP;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.device;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.open;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.SearchView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.pelraro.config.calendar.GCLoginPreferenceActivity;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.device.DeviceStandIn;
import stubs.device.WidgetSettingsRoutes;
import stubs.oauth.OAuthProviderStandIn;

/**
 * Settings that look things up outside: the weather widget's two kinds of city search, its stock symbol search,
 * its calendar choice (from the Google account whose credentials the widget holds, or signed in on its settings just
 * before) and its Twitter user search (with the Twitter sign-in it holds); results from the stand-ins, the pick sent
 * to the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class LookupSettingsTest {

    /**
     * Signs in an account whose weather widget has the settings City, Place, Symbol, Google account (holding the
     * credentials) and Calendar, as the device's apps describe them, and opens them.
     */
    private static ListView settings(String email) throws Exception {
        // The id from device() is what opens the widgets screen at the end.
        long deviceId = device(email, "manual");
        TestApp.PROVIDERS.addClient("google-client", "g-secret");
        // The token is granted with the calendar scope and written into the widget below, so the
        // Calendar row can list calendars without a sign-in.
        OAuthProviderStandIn.Token token = TestApp.PROVIDERS.grant("google-client", email, "calendar");
        DeviceStandIn d = TestApp.DEVICE;
        WidgetSettingsRoutes.describe(d, "com.test.weather", "city", "place", "stock", "google", "calendar");
        synchronized (d) {
            // This replaces the widget's settings with the google object alone, so City, Place,
            // Symbol and Calendar start with no value until a pick is sent.
            d.apps.get("com.test.weather").getAsJsonObject("widgets").getAsJsonObject("w-weather").add("settings",
                    d.obj("google", d.obj("access_token", token.accessToken, "refresh_token", token.refreshToken, "email", email)));
        }
        return openSettings(open(deviceId));
    }

    /** What the dialog shows: its list's rows (each row's texts joined), its empty answer's text, or null while it works. */
    private static List<String> shown(Dialog dialog) {
        // The dialog's ViewAnimator shows one child at a time: a TextView for an empty answer, a
        // ListView for results, and anything else while the lookup runs.
        View child = find(dialog.getWindow().getDecorView(), ViewAnimator.class).getCurrentView();
        if (child instanceof TextView) return List.of(((TextView) child).getText().toString());
        if (!(child instanceof ListView)) return null;
        ListView list = (ListView) child;
        List<String> rows = new ArrayList<>();
        // Rows are built from the adapter, not from the laid-out children, so rows outside the
        // visible area count too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    private static String texts(View row) {
        if (row instanceof TextView) return ((TextView) row).getText().toString();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            View child = ((ViewGroup) row).getChildAt(i);
            // Nested groups flatten in order, so "Paris" beside a group holding "France" and
            // "Ile-de-France" reads "Paris, France, Ile-de-France".
            if (child instanceof TextView || child instanceof ViewGroup) texts.add(texts(child)); // pictures have none
        }
        return String.join(", ", texts);
    }

    /** Types the query into the dialog's search field and waits, past the pause after typing, until it shows rows. */
    private static void search(Dialog dialog, String query, List<String> rows) throws Exception {
        // false sets the text without submitting it, so only the pause after typing starts the
        // lookup.
        find(dialog.getWindow().getDecorView(), SearchView.class).setQuery(query, false);
        // Advances the main looper by 1.5 s before the dialog is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The rows must match exactly and in order, so a later search in the same dialog must
        // replace the earlier rows.
        until(() -> rows.equals(shown(dialog)));
    }

    private static void pick(Dialog dialog, int row) {
        ListView list = dialog.findViewById(android.R.id.list);
        // A fresh row view is passed, with the row number as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void weatherCitySearchListsTheServicesCitiesAndThePickReachesTheDevice() throws Exception {
        Dialog city = edit(settings("city@example.com"), "City");
        search(city, "par", List.of("Paris, France, Ile-de-France", "Paris, United States of America, Texas"));
        search(city, "lon", List.of("London, United Kingdom, City of London, Greater London", "London, Canada, Ontario"));
        pick(city, 1);
        // The stored text orders city, region and country, unlike the row, which shows city,
        // country, region.
        until(() -> "London, Ontario, Canada".equals(setting("city")));
    }

    @Test
    public void placeSearchListsTheWeatherApisCitiesAndThePickReachesTheDevice() throws Exception {
        Dialog place = edit(settings("place@example.com"), "Place");
        search(place, "par", List.of("Paris, France, Ile-de-France", "Paris, United States of America, Texas"));
        search(place, "rig", List.of("Riga, Latvia, Riga"));
        pick(place, 0);
        until(() -> setting("place") != null);
        // Place is stored as a JSON object whose country is the two-letter code, not the name the
        // row shows.
        JsonObject stored = JsonParser.parseString(setting("place")).getAsJsonObject();
        assertEquals("Riga", stored.get("name").getAsString());
        assertEquals("LV", stored.get("country").getAsString());
    }

    @Test
    public void stockSearchListsTheServicesSymbolsAndThePickReachesTheDevice() throws Exception {
        Dialog stock = edit(settings("stock@example.com"), "Symbol");
        search(stock, "app", List.of("AAPL, Apple Inc."));
        search(stock, "mi", List.of("MSFT, Microsoft Corporation", "MU, Micron Technology, Inc."));
        pick(stock, 1);
        // Only the symbol is stored, not the company name.
        until(() -> "MU".equals(setting("stock")));
    }

    @Test
    public void calendarChoiceListsTheAccountsCalendarsAndThePickReachesTheDevice() throws Exception {
        TestApp.PROVIDERS.addCalendar("calendar-choice@example.com", "work@group.calendar", "Work");
        TestApp.PROVIDERS.addCalendar("calendar-choice@example.com", "family@group.calendar", "Family");
        // The Google account signed in from the widget's open settings, then straight to Calendar.
        long deviceId = device("calendar-choice@example.com", "manual");
        TestApp.PROVIDERS.addClient("google-client", "g-secret");
        WidgetSettingsRoutes.describe(TestApp.DEVICE, "com.test.weather", "google", "calendar");
        DeviceWidgetsActivity screen = open(deviceId);
        ListView settings = openSettings(screen);
        tap(settings, "Google account");
        // The intent the Google row started is passed to signInWithGoogle with the login_google
        // button's id, and the sign-in screen is built from the intent it returns.
        GCLoginPreferenceActivity signIn = build(GCLoginPreferenceActivity.class, signInWithGoogle(
                GCLoginPreferenceActivity.class, "calendar-choice@example.com", shadowOf(APP).getNextStartedActivity(), R.id.login_google));
        // The credentials must reach the device before Back is pressed.
        until(() -> setting("google") != null);
        // Back goes up to the widgets screen, whose one instance takes the changed setting (onNewIntent).
        signIn.onBackPressed();
        Intent up = shadowOf(APP).getNextStartedActivity();
        // Single-top launch means the existing screen receives the intent, so the test delivers it
        // by hand to that same instance.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, APP.getPackageManager().resolveActivity(up, 0).activityInfo.launchMode);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen, up);
        shadowOf(Looper.getMainLooper()).idle();
        // The same settings list is reused after the new intent, so the calendars listed come from
        // the account just signed in.
        Dialog calendar = edit(settings, "Calendar");
        // Calendar has no query: its list loads when the dialog opens, in the order the calendars
        // were added.
        until(() -> List.of("Work", "Family").equals(shown(calendar)));
        pick(calendar, 1);
        // The stored calendar is JSON in which the picked calendar's id appears quoted.
        until(() -> setting("calendar") != null && setting("calendar").contains("\"family@group.calendar\""));
    }

    @Test
    public void twitterUserSearchListsTheUsersFoundAndThePickReachesTheDevice() throws Exception {
        long deviceId = device("twitter-user@example.com", "manual");
        // The widget holds the Twitter sign-in of the stand-in's demo user.
        TestApp.TWITTER.tokens.put("twitter-user-token", "demo@example.com");
        DeviceStandIn d = TestApp.DEVICE;
        WidgetSettingsRoutes.describe(d, "com.test.weather", "twitter", "twitter_user");
        synchronized (d) {
            // The whole settings object is replaced, so the widget holds only this Twitter
            // sign-in.
            d.apps.get("com.test.weather").getAsJsonObject("widgets").getAsJsonObject("w-weather").add("settings", d.obj("twitter",
                    d.obj("auth_token", "twitter-user-token", "auth_token_secret", "s", "user_id", "1", "user_name", "demo")));
        }
        ListView settings = openSettings(open(deviceId));
        Dialog user = edit(settings, "Twitter user");
        // A query that matches no one shows the empty answer as the single row.
        search(user, "zzqx", List.of("No users"));
        search(user, "anna", List.of("Anna Bird, @annabird", "Annabel Lee, @annabel_lee"));
        search(user, "bird", List.of("Anna Bird, @annabird", "City Birdwatch, @citybirds"));
        pick(user, 1);
        until(() -> setting("twitter_user") != null && setting("twitter_user").contains("\"2004\""));
        // The preference behind the row titled "Twitter user" is found by its position among the
        // titles.
        BasePreference row = (BasePreference) settings.getAdapter().getItem(titles(settings).indexOf("Twitter user"));
        // Once the pick is stored, the row's summary shows the user's display name, not the
        // handle.
        until(() -> "City Birdwatch".equals(String.valueOf(row.getSummary())));
    }

    @Test
    public void nothingFoundShowsEachSettingsEmptyAnswer() throws Exception {
        ListView settings = settings("none@example.com");
        // Each editor is opened in turn from the same list; City and Place share the "No cities"
        // answer.
        search(edit(settings, "City"), "xyz", List.of("No cities"));
        search(edit(settings, "Place"), "xyz", List.of("No cities"));
        search(edit(settings, "Symbol"), "xyz", List.of("No symbols"));
        Dialog calendar = edit(settings, "Calendar");
        until(() -> List.of("No calendars").equals(shown(calendar)));
        // Empty answers, not failures: those would be told in a toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
