/*
 * Reuses the calendar test's Google flow for the email credentials screen. googleSetting builds an
 * email_credentials2 property whose schema offers google-mail and imap as services, and
 * signInWithGoogle clicks the choose-Google-account button. The screen built from the returned
 * intent must store an access token issued for the Gmail address, along with that address.
 */
package com.solnenix.jalvazo.pelraro.config.email;

import static com.solnenix.jalvazo.pelraro.config.SignInFixture.build;
import static com.solnenix.jalvazo.pelraro.config.SignInFixture.stored;
import static com.solnenix.jalvazo.pelraro.config.calendar.GCLoginPreferenceActivityTest.googleSetting;
import static com.solnenix.jalvazo.pelraro.config.calendar.GCLoginPreferenceActivityTest.signInWithGoogle;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The email setting's Gmail choice: signed in with Google in the browser, the Gmail credentials end on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class GmailSignInTest {

    @Test
    public void gmailSignInStoresTheCredentialsOnTheDevice() throws Exception {
        // The inner call runs the whole browser round trip first; the outer build then opens the
        // screen with the intent that carries the code.
        build(SMTPCredentialsPreferenceActivity.class, signInWithGoogle(SMTPCredentialsPreferenceActivity.class, "gmail@example.com",
                googleSetting("email_credentials2", "google_client_id", "google-client", "google_client_secret", "g-secret", "google_scope", "mail",
                        "properties", JsonParser.parseString("{service:{type:'string', enum:['google-mail', 'imap']}}")), R.id.choose_google_account));
        // Exchange and storing run asynchronously, so polling continues until the stored object
        // carries an access token.
        until(() -> stored() != null && stored().getAsJsonObject().has("access_token"));
        assertEquals("gmail@example.com", TestApp.PROVIDERS.tokens.get(stored().getAsJsonObject().get("access_token").getAsString()).login);
        assertEquals("gmail@example.com", stored().getAsJsonObject().get("email").getAsString());
    }
}
