/*
 * Tests the Facebook sign-in screen and the page setting against a provider server. The server is
 * started once and its address published through the jalvazo.facebook.url system property. signIn
 * registers an app and a user with one page, then taps a facebook_auth setting carrying the given
 * app secret and clicks login. It fetches the address the web view loaded, with the user's login
 * and password appended, and hands the 302's Location to the web view client. With the right
 * secret the device keeps the token and user name; with a wrong one the code exchange fails and an
 * error toast shows. The page test then searches with the stored token and stores the page picked.
 */
package com.solnenix.jalvazo.pelraro.config.facebook;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.google.gson.JsonElement;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.SignInFixture;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.facebook.FacebookStandIn;

/**
 * The Facebook sign-in setting: the user signs in on the provider's page in the setting's web view; the device keeps
 * the token the app gets for the code and the user's name; a code the provider refuses to exchange shows the code's error;
 * with that token the page setting searches the provider's pages and the device keeps the page picked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class FacebookLoginPreferenceActivityTest {

    /**
     * One server shared by all the class's tests.
     */
    private static final FacebookStandIn PROVIDER = new FacebookStandIn();

    private static void signIn(String email, String appSecret) throws Exception {
        synchronized (PROVIDER) {
            // The property is set only on the first call, so later tests reuse the running server;
            // it is set under the PROVIDER lock.
            if (System.getProperty("jalvazo.facebook.url") == null) System.setProperty("jalvazo.facebook.url", PROVIDER.start());
        }
        PROVIDER.addApp("fb-app", "fb-secret");
        PROVIDER.addUser("Ann Page", "faces123", "Ann's Bakery");
        // The schema's secret is what the code exchange uses. Any value other than "fb-secret"
        // lets the sign-in page succeed but makes the exchange fail.
        JsonObject property = JsonParser.parseString("{type:'object', class:'facebook_auth', app_id:'fb-app', app_secrete:'" + appSecret
                + "', permissions:['pages_show_list']}").getAsJsonObject();
        FacebookLoginPreferenceActivity screen = SignInFixture.build(FacebookLoginPreferenceActivity.class,
                SignInFixture.tapSetting(email, property));
        until(() -> screen.findViewById(R.id.button_login) != null && screen.findViewById(R.id.button_login).isShown());
        screen.findViewById(R.id.button_login).performClick();
        WebView web = screen.findViewById(R.id.abstract_oauth_login_fragment_web_view);
        // The login click makes the web view load the provider's authorization page, and the wait
        // lasts until it has.
        until(() -> shadowOf(web).getLastLoadedUrl() != null);

        // The user signs in on the provider's page, which sends the browser on to the app's redirect address.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()
                + "&login=Ann+Page&password=faces123").openConnection();
        // Not following the redirect keeps its Location, which holds the code, readable.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // The redirect reaches the screen through the web view client's shouldOverrideUrlLoading,
        // the hook a web view calls; the code exchange starts from there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
    }

    @Test
    public void tokenGrantedIsKeptByTheDevice() throws Exception {
        signIn("facebook@example.com", "fb-secret");
        until(() -> SignInFixture.stored() != null);
        JsonObject stored = SignInFixture.stored().getAsJsonObject();
        // The provider maps each issued token to the user name it was issued for.
        assertEquals("Ann Page", PROVIDER.tokens.get(stored.get("access_token").getAsString()));
        assertEquals("Ann Page", stored.get("user").getAsString());
    }

    @Test
    public void pagePickedFromTheSearchIsKeptByTheDevice() throws Exception {
        signIn("facebook-page@example.com", "fb-secret");
        until(() -> SignInFixture.stored() != null);
        JsonElement token = SignInFixture.stored();
        JsonObject property = JsonParser.parseString("{type:'object', class:'fb_page'}").getAsJsonObject();
        JsonObject auth = JsonParser.parseString("{type:'object', class:'facebook_auth'}").getAsJsonObject();
        // The token stored above is passed as the facebook_auth value the page setting depends on;
        // the null return means a dialog opens instead of a screen.
        assertNull(SignInFixture.tapSetting("facebook-page2@example.com", property, auth, token));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SearchView) dialog.findViewById(R.id.search_view)).setQuery("bakery", false);
        // The search starts after a second without typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = dialog.findViewById(android.R.id.list);
        until(() -> list.getCount() > 0);
        // Picks the first result, which is the user's only page.
        list.performItemClick(null, 0, 0);

        until(() -> SignInFixture.stored() != null);
        JsonObject stored = SignInFixture.stored().getAsJsonObject();
        assertEquals("Ann's Bakery", stored.get("page_title").getAsString());
        // The stored id must be the provider's id for that page title.
        assertEquals(FacebookStandIn.pageId("Ann's Bakery"), stored.get("page_id").getAsString());
    }

    @Test
    public void refusedCodeShowsTheError() throws Exception {
        signIn("facebook-refused@example.com", "not-the-secret");
        // A refused exchange is reported with the invalid-state message, and nothing may be
        // stored.
        String error = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.lm_auth_error_invalid_state);
        until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(SignInFixture.stored());
    }
}
