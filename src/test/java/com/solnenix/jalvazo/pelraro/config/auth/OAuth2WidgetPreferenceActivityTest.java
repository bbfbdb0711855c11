/*
 * Tests the OAuth2 sign-in setting against the shared provider server in TestApp.PROVIDERS.
 * property builds a setting of class oauth2_auth whose endpoints all lie under the base URL in the
 * jalvazo.github.url system property. signIn taps the setting and presses the sign-in button,
 * signs the user in on the page the web view loaded and hands the redirect to the web view's
 * client; the app then exchanges the code for a token. The tests check the token the device
 * stores, an external setting signed in through the calendar test's helper, a refused exchange,
 * and revocation at the provider on sign-out.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

import static com.solnenix.jalvazo.pelraro.config.SignInFixture.build;
import static com.solnenix.jalvazo.pelraro.config.SignInFixture.stored;
import static com.solnenix.jalvazo.pelraro.config.SignInFixture.tapSetting;
import static com.solnenix.jalvazo.pelraro.config.calendar.GCLoginPreferenceActivityTest.signInWithGoogle;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.oauth.OAuthProviderStandIn;

/**
 * A widget's OAuth2 sign-in setting: the provider's page in the setting's web view, the code exchanged for a token
 * that the device then holds; GitHub's sign-out revokes the token at GitHub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class OAuth2WidgetPreferenceActivityTest {

    /**
     * The same server object TestApp holds, so what is registered on it is shared with the other
     * sign-in tests.
     */
    private static final OAuthProviderStandIn PROVIDER = TestApp.PROVIDERS;

    /**
     * Runs before each test, so the client and the user exist whatever order the tests run in.
     */
    @Before
    public void provider() {
        PROVIDER.addClient("widget-client", "s3cret");
        PROVIDER.addUser("ann", "pw");
    }

    /** The widget's OAuth2 setting (class oauth2_auth) for a provider at authorize, with the client's secret. */
    private static JsonObject property(String authorize, String secret) {
        // The property must already hold the server's base URL; authorize is a path appended to
        // it, and the token endpoint sits under the same base.
        String url = System.getProperty("jalvazo.github.url");
        return TestApp.DEVICE.obj("type", "object", "class", "oauth2_auth",
                "_authorization_url", url + authorize, "_access_token_url", url + "/login/oauth/access_token",
                "_redirect_uri", "https://widget.example/redirect", "_response_type", "code", "_scope", "read",
                "_client_id", "widget-client", "_client_secret", secret);
    }

    /** Taps the setting and its sign-in button; the user signs in on the page the web view loads, which redirects. */
    private static OAuth2WidgetPreferenceActivity signIn(String email, JsonObject property) throws Exception {
        OAuth2WidgetPreferenceActivity screen = build(OAuth2WidgetPreferenceActivity.class, tapSetting(email, property));
        until(() -> screen.findViewById(R.id.btnLogIn) != null);
        screen.findViewById(R.id.btnLogIn).performClick();
        WebView web = screen.findViewById(R.id.abstract_oauth_login_fragment_web_view);
        until(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The helper returns the loaded page's URL with the user's login and password added, and
        // requesting it signs the user in.
        HttpURLConnection page = (HttpURLConnection) new URL(OAuthProviderStandIn.signIn(shadowOf(web).getLastLoadedUrl(), "ann", "pw")).openConnection();
        // Not following redirects leaves the 302's Location, the redirect carrying the code, to be
        // handed to the web view's client.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        return screen;
    }

    private static String storedToken() {
        // Null until the setting is stored, and while it lacks access_token, so polls keep waiting
        // until a token is there.
        return stored() == null || !stored().getAsJsonObject().has("access_token") ? null : stored().getAsJsonObject().get("access_token").getAsString();
    }

    @Test
    public void signInStoresTheTokenOnTheDevice() throws Exception {
        signIn("oauth2@example.com", property("/oauth/authorize", "s3cret"));
        until(() -> storedToken() != null);
        // The provider maps each issued token to its user; the login must be the user who signed
        // in.
        assertEquals("ann", PROVIDER.tokens.get(storedToken()).login);
    }

    @Test
    public void browserSignInOfAnExternalSettingStoresTheToken() throws Exception {
        JsonObject property = property("/oauth/authorize", "s3cret");
        // The same property with class oauth2_auth_ext and its own redirect URI; the imported
        // helper signs in and returns the intent that build opens.
        property.addProperty("class", "oauth2_auth_ext");
        property.addProperty("_redirect_uri", "https://developer.widgets.example/redirect");
        build(OAuth2WidgetPreferenceActivity.class, signInWithGoogle(OAuth2WidgetPreferenceActivity.class, "oauth2-ext@example.com", property, R.id.btnLogIn));
        until(() -> storedToken() != null);
        // Here the token's login is the account email passed to the helper, not the provider user.
        assertEquals("oauth2-ext@example.com", PROVIDER.tokens.get(storedToken()).login);
    }

    @Test
    public void refusedTokenRequestShowsTheError() throws Exception {
        // With a client secret the provider does not accept, the code exchange is refused; the app
        // shows its message and stores no token.
        signIn("oauth2-refused@example.com", property("/oauth/authorize", "wrong"));
        // String.valueOf turns the toast's CharSequence, or a missing toast, into a String so
        // equals can compare it.
        until(() -> "Invalid authorization state.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(storedToken());
    }

    @Test
    public void gitHubSignOutRevokesTheToken() throws Exception {
        // Differs from the first test only in the authorization path under the same base URL.
        OAuth2WidgetPreferenceActivity screen = signIn("github@example.com", property("/login/oauth/authorize", "s3cret"));
        // Waits for both the stored token and a shown sign-out button, so the click reaches a
        // visible view.
        until(() -> storedToken() != null && screen.findViewById(R.id.btnLogOut).isShown());
        // Kept before sign-out so the check below names the token that was issued.
        String token = storedToken();
        screen.findViewById(R.id.btnLogOut).performClick();
        // Revocation is seen at the provider: the token drops out of its table.
        until(() -> !PROVIDER.tokens.containsKey(token));
    }
}
