/*
 * Exercises the OAuth device flow. login registers a client and a user, taps a device_flow
 * setting, and writes the widget's device_flow block (provider address from a system property,
 * client id, scope) into the device's state; it then clicks the form's button. On success the
 * screen starts DFAuthorizationActivity with a DFState. The test signs in on the provider's page
 * with that state's user code, and the activity finishes once the widget holds the email and a
 * token the provider issued. An unknown client instead ends with an error toast and nothing
 * started.
 */
package com.solnenix.jalvazo.pelraro.config.deviceflow.login;

import static com.solnenix.jalvazo.pelraro.config.SignInFixture.build;
import static com.solnenix.jalvazo.pelraro.config.SignInFixture.tapSetting;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.APP;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.pelraro.config.deviceflow.authorization.DFAuthorizationActivity;
import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFState;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.oauth.OAuthProviderStandIn;

/**
 * The device-flow sign-in setting: the device asks the provider for a code, the user enters it on the provider's page,
 * the device gets the token and the setting stores the account's email in the widget's settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DFLoginPreferenceActivityTest {

    /**
     * The provider object the app's requests reach, so the clients, users and tokens registered
     * here are the ones the app sees.
     */
    private static final OAuthProviderStandIn PROVIDER = TestApp.PROVIDERS;

    /** Opens the device-flow setting of a widget the device signs in to the provider as client, and taps its login button. */
    private static DFLoginPreferenceActivity login(String email, String client) throws Exception {
        // Registered with an empty secret; the refusal test passes a different client id, so only
        // "tv-client" is known to the provider.
        PROVIDER.addClient("tv-client", "");
        PROVIDER.addUser("ann", "pw");
        Intent started = tapSetting(email, TestApp.DEVICE.obj("type", "object", "class", "device_flow", "title_text", "Sign in with your TV code"));
        // The widget's device_flow block is added under the DEVICE lock, before the screen is
        // built.
        synchronized (TestApp.DEVICE) {
            TestApp.DEVICE.apps.get("com.jalvazo.clock").getAsJsonObject("widgets").getAsJsonObject("w-clock")
                    .add("device_flow", TestApp.DEVICE.obj("provider", System.getProperty("jalvazo.googleapis.url"), "client_id", client, "scope", "email"));
        }
        DFLoginPreferenceActivity screen = build(DFLoginPreferenceActivity.class, started);
        until(() -> screen.findViewById(R.id.login_form) != null);
        ((ViewGroup) screen.findViewById(R.id.login_form)).getChildAt(2).performClick();
        return screen;
    }

    @Test
    public void codeEnteredOnTheProviderSignsTheWidgetIn() throws Exception {
        login("deviceflow@example.com", "tv-client");
        // Peeking while polling leaves the started intent in place; the next line takes it only
        // once its class has been checked.
        until(() -> shadowOf(APP).peekNextStartedActivity() != null
                && DFAuthorizationActivity.class.getName().equals(shadowOf(APP).peekNextStartedActivity().getComponent().getClassName()));
        Intent next = shadowOf(APP).getNextStartedActivity();
        DFState state = next.getParcelableExtra("EXTRA_DF_STATE");
        // The user enters the code the screen shows on the provider's page.
        HttpURLConnection page = (HttpURLConnection) new URL(OAuthProviderStandIn.signIn(state.getAuthUrl() + "?user_code=" + state.getCode(), "ann", "pw")).openConnection();
        assertEquals(200, page.getResponseCode());
        DFAuthorizationActivity authorization = build(DFAuthorizationActivity.class, next);
        // The device's state is read only after the authorization screen has finished.
        until(authorization::isFinishing);
        synchronized (TestApp.DEVICE) {
            JsonObject widget = TestApp.DEVICE.apps.get("com.jalvazo.clock").getAsJsonObject("widgets").getAsJsonObject("w-clock");
            // The stored email is the provider's login name, not the address the setting was
            // opened with.
            assertEquals("ann", widget.getAsJsonObject("settings").get("email").getAsString());
            assertTrue(PROVIDER.tokens.containsKey(widget.getAsJsonObject("device_flow").get("access_token").getAsString()));
        }
    }

    @Test
    public void providerRefusingTheDeviceShowsTheError() throws Exception {
        // "unknown-client" was never registered, so the provider refuses the device's code
        // request.
        login("deviceflow-refused@example.com", "unknown-client");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), ShadowToast.getTextOfLatestToast().toString().contains("invalid_client"));
        // After the refusal no further screen has been started.
        assertEquals(null, shadowOf(APP).getNextStartedActivity());
    }
}
