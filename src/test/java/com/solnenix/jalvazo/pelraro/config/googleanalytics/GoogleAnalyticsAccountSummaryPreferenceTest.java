/*
 * Signs in for Analytics, then gives the user an account with one web property, one profile and
 * one goal at the provider. The summary setting is tapped with the credentials setting and its
 * value as dependencies. Its picker dialog is walked account, web property, profile, taking the
 * first row each time, and the stored summary holds the chosen ids and the web property's name.
 * The goal setting, given both the credentials and that summary, lists an all-goals row plus the
 * profile's goal; picking the second row stores that goal's id and name.
 */
package com.solnenix.jalvazo.pelraro.config.googleanalytics;

import static com.solnenix.jalvazo.pelraro.config.SignInFixture.build;
import static com.solnenix.jalvazo.pelraro.config.SignInFixture.stored;
import static com.solnenix.jalvazo.pelraro.config.SignInFixture.tapSetting;
import static com.solnenix.jalvazo.pelraro.config.calendar.GCLoginPreferenceActivityTest.googleSetting;
import static com.solnenix.jalvazo.pelraro.config.calendar.GCLoginPreferenceActivityTest.signInWithGoogle;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.AbsListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Google Analytics account-summary and goal settings: after the Google sign-in, each lists what the user's
 * Analytics account holds (accounts, web properties and profiles; then that profile's goals) and the device keeps the choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class GoogleAnalyticsAccountSummaryPreferenceTest {

    /**
     * Waits until the list has an adapter with at least one row and is shown, then clicks row 0.
     */
    private static void tapFirst(Dialog dialog, int listId) throws Exception {
        AbsListView list = dialog.findViewById(listId);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.isShown());
        list.performItemClick(null, 0, 0);
    }

    @Test
    public void chosenProfileAndGoalAreKeptByTheDevice() throws Exception {
        JsonObject credentialsProperty = googleSetting("google_analytics_credentials2", "client_id", "google-client", "client_secret", "g-secret", "scope", "analytics");
        build(GALoginPreferenceActivity2.class, signInWithGoogle(GALoginPreferenceActivity2.class, "ga-owner@example.com", credentialsProperty, R.id.login_google));
        until(() -> stored() != null && stored().getAsJsonObject().has("access_token"));
        // Kept as the credentials value for both dependent settings below.
        JsonElement credentials = stored();
        // As the assertion below checks, a1, UA-1-1 and p9 become the account, web property and
        // profile ids, and shop.example the web property's name.
        TestApp.PROVIDERS.addAnalyticsProfile("ga-owner@example.com", "a1", "Shop", "UA-1-1", "shop.example", "p9", "All data");
        TestApp.PROVIDERS.addAnalyticsGoal("ga-owner@example.com", "a1", "UA-1-1", "p9", "g2", "Checkout");

        JsonObject summaryProperty = TestApp.DEVICE.obj("type", "object", "class", "google_analytics_account_summary");
        // Dependencies are passed as maps keyed by the names the setting uses; the null return
        // means it opens a dialog, not a screen.
        assertNull(tapSetting("ga-summary@example.com", summaryProperty, Map.of("credentials", credentialsProperty), Map.of("credentials", credentials)));
        Dialog picker = ShadowDialog.getLatestDialog();
        tapFirst(picker, R.id.account_list);
        tapFirst(picker, R.id.web_property_list);
        tapFirst(picker, R.id.profile_list);
        // The profile id is the last choice made, so its presence marks the summary as complete.
        until(() -> stored() != null && stored().isJsonObject() && stored().getAsJsonObject().has("profile_summary_id"));
        JsonObject summary = stored().getAsJsonObject();
        // The four stored fields are joined into one string so a single assertion checks them all.
        assertEquals("a1 UA-1-1 p9 shop.example", summary.get("account_summary_id").getAsString() + " " + summary.get("web_property_summary_id").getAsString()
                + " " + summary.get("profile_summary_id").getAsString() + " " + summary.get("web_property_summary_name").getAsString());

        // The goal setting lists the goals of the profile chosen (after its "all goals" row).
        JsonObject goalProperty = TestApp.DEVICE.obj("type", "object", "class", "ga_goal");
        assertNull(tapSetting("ga-goal@example.com", goalProperty, Map.of("credentials", credentialsProperty, "summary", summaryProperty),
                Map.of("credentials", credentials, "summary", summary)));
        AbsListView goals = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Two rows, the all-goals row and g2, so position 1 picks g2.
        until(() -> goals.getAdapter() != null && goals.getAdapter().getCount() == 2);
        goals.performItemClick(null, 1, 1);
        until(() -> stored() != null && stored().isJsonObject() && stored().getAsJsonObject().has("goal_id"));
        assertEquals("g2", stored().getAsJsonObject().get("goal_id").getAsString());
        assertEquals("Checkout", stored().getAsJsonObject().get("goal_name").getAsString());
    }
}
