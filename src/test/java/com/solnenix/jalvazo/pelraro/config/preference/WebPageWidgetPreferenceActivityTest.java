package com.solnenix.jalvazo.pelraro.config.preference;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.pelraro.config.SignInFixture;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.device.DeviceWebPagesRoutes;

/** A web-page setting: the widget's page on the device, opened in the setting's screen and fetched signed in as the account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class WebPageWidgetPreferenceActivityTest {

    @Test
    public void devicePageIsShownToTheAccount() throws Exception {
        String url = "http://" + TestApp.DEVICE.host() + "/web/clock/settings.html";
        JsonObject property = new JsonObject();
        property.addProperty("class", "web_page");
        property.addProperty("url", url);
        WebPageWidgetPreferenceActivity screen = SignInFixture.build(WebPageWidgetPreferenceActivity.class,
                SignInFixture.tapSetting("webpage@example.com", property));
        // Registered after the screen is built and before the request below is made.
        DeviceWebPagesRoutes.page(TestApp.DEVICE, "clock/settings.html", "<p>Clock settings</p>",
                TestApp.CLOUD.account("webpage@example.com").apiKey);

        WebView web = screen.findViewById(R.id.web_view);
        until(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
        // The web view asks the screen for the device's page, as it does for each request it loads.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
        assertEquals("text/html", page.getMimeType());
        // The body must match exactly when read as UTF-8.
        assertEquals("<p>Clock settings</p>", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
    }
}
