/*
 * Runs the calendar test's shared Google sign-in for the Analytics credentials screen, using a
 * google_analytics_credentials2 property whose client_id, client_secret and scope keys name the
 * registered client. The screen built from the returned intent must store an access token the
 * provider issued for the signed-in user, and that user's email.
 */
package com.solnenix.jalvazo.pelraro.config.googleanalytics;

import static com.solnenix.jalvazo.pelraro.config.SignInFixture.build;
import static com.solnenix.jalvazo.pelraro.config.SignInFixture.stored;
import static com.solnenix.jalvazo.pelraro.config.calendar.GCLoginPreferenceActivityTest.googleSetting;
import static com.solnenix.jalvazo.pelraro.config.calendar.GCLoginPreferenceActivityTest.signInWithGoogle;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Google Analytics sign-in setting: signed in as the calendar's is, the Google credentials end on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class GALoginPreferenceActivity2Test {

    @Test
    public void signInStoresTheGoogleCredentialsOnTheDevice() throws Exception {
        build(GALoginPreferenceActivity2.class, signInWithGoogle(GALoginPreferenceActivity2.class, "analytics@example.com",
                googleSetting("google_analytics_credentials2", "client_id", "google-client", "client_secret", "g-secret", "scope", "analytics"), R.id.login_google));
        // Storing follows the asynchronous code exchange, so polling continues until an access
        // token is present.
        until(() -> stored() != null && stored().getAsJsonObject().has("access_token"));
        // Looking the token up at the provider ties it to this account.
        assertEquals("analytics@example.com", TestApp.PROVIDERS.tokens.get(stored().getAsJsonObject().get("access_token").getAsString()).login);
        assertEquals("analytics@example.com", stored().getAsJsonObject().get("email").getAsString());
    }
}
