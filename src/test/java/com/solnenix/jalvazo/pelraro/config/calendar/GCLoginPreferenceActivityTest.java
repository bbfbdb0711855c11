/*
 * Drives a Google sign-in from start to finish under Robolectric. A tapped widget setting starts a
 * preference screen, and that screen's button starts the redirect screen and then a browser
 * intent. The provider's sign-in page is fetched over HTTP, and its 302 Location is delivered back
 * to the redirect screen as a new intent. googleSetting and both signInWithGoogle overloads are
 * static, so other sign-in tests reuse the same flow. The test then builds the screen from the
 * returned intent and waits for the device to hold the credentials, with clients, users and tokens
 * shared through TestApp.PROVIDERS.
 */
package com.solnenix.jalvazo.pelraro.config.calendar;

import static com.solnenix.jalvazo.pelraro.config.SignInFixture.build;
import static com.solnenix.jalvazo.pelraro.config.SignInFixture.stored;
import static com.solnenix.jalvazo.pelraro.config.SignInFixture.tapSetting;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.APP;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.pelraro.config.auth.OAuth2RedirectActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.device.WidgetSettingsRoutes;
import stubs.oauth.OAuthProviderStandIn;

/** The Google Calendar sign-in setting: Google's page in the browser, its redirect back to the app, the credentials on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class GCLoginPreferenceActivityTest {

    /** A Google setting of the class with the stand-in's client (more schema keys in kv), as the device describes it. */
    public static JsonObject googleSetting(String objectClass, Object... kv) {
        // Registers the client that the schema's id and secret keys name, so the provider knows
        // that client when its sign-in page is requested.
        TestApp.PROVIDERS.addClient("google-client", "g-secret");
        // The extra key/value pairs go in first and type and class are added on top; Gson's
        // addProperty replaces an existing key, so kv cannot override them.
        JsonObject property = TestApp.DEVICE.obj(kv);
        property.addProperty("type", "object");
        property.addProperty("class", objectClass);
        return property;
    }

    /**
     * Taps the widget's Google setting and then the screen's sign-in button; the browser the app opens signs the user
     * in on Google's page, whose redirect comes back to the app's waiting redirect screen; returns the intent of the
     * screen that one opens with the code.
     */
    public static Intent signInWithGoogle(Class<? extends Activity> screenClass, String email, JsonObject property, int button) throws Exception {
        return signInWithGoogle(screenClass, email, tapSetting(email, property), button);
    }

    /** The same from the screen the tapped setting started (intent). */
    public static Intent signInWithGoogle(Class<? extends Activity> screenClass, String email, Intent tapped, int button) throws Exception {
        // The user must exist with password "pw" before the provider's page is asked to sign in
        // with it below.
        TestApp.PROVIDERS.addUser(email, "pw");
        Activity screen = build(screenClass, tapped);
        // The button is clicked only once it is both present and shown.
        until(() -> screen.findViewById(button) != null && screen.findViewById(button).isShown());
        screen.findViewById(button).performClick();
        // getNextStartedActivity returns intents in the order they were started, so the redirect
        // screen's intent must be taken before the browser's. The redirect screen is set up now so
        // that it is alive, holding the sign-in's extras, when the redirect arrives.
        ActivityController<OAuth2RedirectActivity> redirect = Robolectric.buildActivity(OAuth2RedirectActivity.class, shadowOf(APP).getNextStartedActivity()).setup();
        // The second started intent is the browser's, and its data is the provider's authorization
        // address.
        Intent browser = shadowOf(APP).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // signIn turns that authorization address into a page request that signs the user in.
        // Nothing is sent until getResponseCode is called.
        HttpURLConnection page = (HttpURLConnection) new URL(OAuthProviderStandIn.signIn(browser.getDataString(), email, "pw")).openConnection();
        // Redirects are not followed, so the 302 and its Location (the address back to the app)
        // can be read instead of fetched.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // The redirect as the browser sends it reaches the app's redirect screen, which is waiting for it.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest really routes the
        // browsable redirect address to OAuth2RedirectActivity.
        ActivityInfo resolved = APP.getPackageManager().resolveActivity(back, 0).activityInfo;
        assertEquals(OAuth2RedirectActivity.class.getName(), resolved.name);
        // One instance, so the redirect comes to the one holding the sign-in's extras (onNewIntent).
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, resolved.launchMode);
        // The redirect goes to the instance already set up rather than to a new one; the activity
        // it starts next is the screen that receives the code.
        redirect.newIntent(back);
        return shadowOf(APP).getNextStartedActivity();
    }

    /**
     * The stored access token is looked up at the provider to prove it was issued for the
     * signed-in user, and the stored email must name the same account.
     */
    @Test
    public void signInStoresTheCalendarCredentialsOnTheDevice() throws Exception {
        // The Google sign-in setting of the device's calendar app.
        TestApp.PROVIDERS.addClient("google-client", "g-secret");
        Intent back = signInWithGoogle(GCLoginPreferenceActivity.class, "calendar@example.com",
                WidgetSettingsRoutes.setting(TestApp.DEVICE, "google"), R.id.login_google);
        build(GCLoginPreferenceActivity.class, back);
        // The code exchange and storing run asynchronously, so the wait is for an object that
        // carries an access_token, not for just any stored value.
        until(() -> stored() != null && stored().getAsJsonObject().has("access_token"));
        JsonObject credentials = stored().getAsJsonObject();
        assertEquals("calendar@example.com", TestApp.PROVIDERS.tokens.get(credentials.get("access_token").getAsString()).login);
        assertEquals("calendar@example.com", credentials.get("email").getAsString());
    }
}
