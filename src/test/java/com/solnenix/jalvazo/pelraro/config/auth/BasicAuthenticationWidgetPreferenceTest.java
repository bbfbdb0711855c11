/*
 * Taps a setting of class basic_auth, which opens a dialog in place instead of starting a screen.
 * It enters a user name and password, confirms, and waits until the device holds the setting. The
 * stored object keeps the user name as entered and the password Base64-encoded, so the test
 * decodes it as UTF-8 before comparing.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.SignInFixture;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A widget's basic-authentication setting: the user name and password entered go to the device (the password encoded). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class BasicAuthenticationWidgetPreferenceTest {

    @Test
    public void credentialsEnteredAreKeptByTheDevice() throws Exception {
        JsonObject property = JsonParser.parseString("{type:'object', class:'basic_auth'}").getAsJsonObject();
        // Null: no activity started, since this setting edits in its dialog.
        assertNull(SignInFixture.tapSetting("basic@example.com", property));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.preference_basic_authentication_username_edit_text)).setText("ann");
        ((EditText) dialog.findViewById(R.id.preference_basic_authentication_password_edit_text)).setText("pa55");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The value reaches the device after the click returns, so it is polled.
        until(() -> SignInFixture.stored() != null);
        JsonObject stored = SignInFixture.stored().getAsJsonObject();
        assertEquals("ann", stored.get("username").getAsString());
        // Decoding must give back the exact password; a value that is not valid Base64 makes the
        // decoder throw IllegalArgumentException.
        assertEquals("pa55", new String(Base64.getDecoder().decode(stored.get("password").getAsString()), StandardCharsets.UTF_8));
    }
}
