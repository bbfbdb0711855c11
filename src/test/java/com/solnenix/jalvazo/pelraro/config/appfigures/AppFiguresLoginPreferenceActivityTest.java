/*
 * Tests an OAuth sign-in setting by signing in on the provider's web page and checking what the
 * device stores. signIn points the app at PROVIDER through a system property, registers a client
 * and a user, taps a setting of class appfigures_auth carrying the given client key, builds the
 * sign-in screen and presses its button. signedIn then acts as the browser: it requests the page
 * the web view loaded with the user's credentials, takes the redirect and hands it to the web
 * view's client, then waits for the stored value. The store tests reuse PROVIDER and signedIn.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.SignInFixture;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.appfigures.AppFiguresStandIn;

/**
 * The AppFigures sign-in setting: the provider's page in the setting's web view, where the user signs in, and the
 * token it grants kept by the device; a client the provider refuses shows the code's error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class AppFiguresLoginPreferenceActivityTest {

    /**
     * Static, so the running server and what it holds outlive each test and are shared with
     * AppFiguresStorePreferenceTest.
     */
    static final AppFiguresStandIn PROVIDER = new AppFiguresStandIn();

    private static AppFiguresLoginPreferenceActivity signIn(String email, String clientKey) throws Exception {
        synchronized (PROVIDER) {
            // The URL is set only the first time, under PROVIDER's lock, so the server is started
            // once and later calls reuse it.
            if (System.getProperty("jalvazo.appfigures.url") == null) System.setProperty("jalvazo.appfigures.url", PROVIDER.start());
        }
        // Registered on every call; the clientKey passed in decides whether the provider knows the
        // client, so unknown-key gets refused.
        PROVIDER.addClient("ck", "cs");
        PROVIDER.addUser(42, "ann@apps.example", "figures1");
        JsonObject property = JsonParser.parseString("{type:'object', class:'appfigures_auth', _client_key:'" + clientKey
                + "', _client_secret:'cs'}").getAsJsonObject();
        AppFiguresLoginPreferenceActivity screen = SignInFixture.build(AppFiguresLoginPreferenceActivity.class,
                SignInFixture.tapSetting(email, property));
        // Polled, since the button may not exist right after setup.
        until(() -> screen.findViewById(R.id.button) != null);
        screen.findViewById(R.id.button).performClick();
        return screen;
    }

    /** Signs the user in on the provider's page from the sign-in setting; returns what the device keeps. */
    static JsonObject signedIn(String email) throws Exception {
        AppFiguresLoginPreferenceActivity screen = signIn(email, "ck");
        WebView web = screen.findViewById(R.id.abstract_oauth_login_fragment_web_view);
        until(() -> shadowOf(web).getLastLoadedUrl() != null);

        // The user signs in on the provider's page, which sends the browser on to the app's callback.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()
                + "&email=ann%40apps.example&password=figures1").openConnection();
        // Redirects are not followed, so the 302 and its Location, the callback carrying the
        // grant, come back to the test instead of being fetched.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Calling the client directly is how the callback reaches the app, as the web view would
        // on following the redirect.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));

        until(() -> SignInFixture.stored() != null);
        return SignInFixture.stored().getAsJsonObject();
    }

    @Test
    public void tokenGrantedIsKeptByTheDevice() throws Exception {
        JsonObject stored = signedIn("figures@example.com");
        // The token kept must be one the provider issued, and issued to the user who signed in.
        assertEquals("ann@apps.example", PROVIDER.tokens.get(stored.get("oauth_token").getAsString()));
        assertEquals("ann@apps.example", stored.get("user_email").getAsString());
        assertEquals("42", stored.get("user_id").getAsString());
    }

    @Test
    public void refusedClientShowsTheError() throws Exception {
        AppFiguresLoginPreferenceActivity screen = signIn("figures-refused@example.com", "unknown-key");
        String error = screen.getString(R.string.oauth_unknown_error);
        // The expected text comes from the app's own resources; after the refusal the device must
        // hold nothing.
        until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(SignInFixture.stored());
    }
}
