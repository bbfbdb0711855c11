package com.solnenix.jalvazo.pelraro.config.twitter;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.pelraro.config.SignInFixture;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.twitter.TwitterStandIn;

/** The Twitter sign-in setting: the user signs in on the provider's page in the setting's web view; the device keeps the token and the user twitter4j reads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class TwitterLoginPreferenceActivityTest {

    private static final TwitterStandIn PROVIDER = TestApp.TWITTER;

    @Test
    public void tokenGrantedIsKeptByTheDevice() throws Exception {
        PROVIDER.addClient("tk", "ts");
        PROVIDER.addUser(7, "ann@tweets.example", "birds123");
        JsonObject property = JsonParser.parseString("{type:'object', class:'twitter_auth', consumer_key:'tk', consumer_secret:'ts'}")
                .getAsJsonObject();
        TwitterLoginPreferenceActivity screen = SignInFixture.build(TwitterLoginPreferenceActivity.class,
                SignInFixture.tapSetting("twitter@example.com", property));
        until(() -> screen.findViewById(R.id.log_in) != null);
        screen.findViewById(R.id.log_in).performClick();
        WebView web = screen.findViewById(R.id.abstract_oauth_login_fragment_web_view);
        // Polls until the web view has been asked to load the provider's sign-in page.
        until(() -> shadowOf(web).getLastLoadedUrl() != null);

        // The user signs in on the provider's page, which sends the browser on to the app's callback.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()
                + "&email=ann%40tweets.example&password=birds123").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Giving the Location to shouldOverrideUrlLoading acts as the web view reaching the app's
        // callback address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));

        until(() -> SignInFixture.stored() != null);
        JsonObject stored = SignInFixture.stored().getAsJsonObject();
        assertEquals("ann@tweets.example", PROVIDER.tokens.get(stored.get("auth_token").getAsString()));
        assertEquals("7", stored.get("user_id").getAsString());
        assertEquals("ann", stored.get("user_name").getAsString());
    }
}
