/*
 * Drives the forgot-password flow from start to finish under Robolectric. An account is seeded in
 * the shared TestApp.CLOUD, and the log-in screen is set up with its e-mail typed in. The intent
 * that screen starts is fed to a ResetPasswordActivity, whose own started intent and the cloud's
 * recorded resets are then checked.
 */
package com.solnenix.jalvazo.ui.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Forgot password" on the log-in screen asks the cloud to reset the typed e-mail's password and goes back to log in. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void forgottenPasswordIsReset() {
        TestApp.CLOUD.addAccount("forgot@example.com", "secret1", "Fay");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.email_input)).setText("forgot@example.com");
        login.findViewById(R.id.forgot_password_button).performClick();

        // getNextStartedActivity pops the queue, so this consumes the log-in screen's intent and
        // the later poll sees only what the reset screen starts.
        Intent reset = shadowOf(app).getNextStartedActivity();
        ResetPasswordActivity screen = Robolectric.buildActivity(ResetPasswordActivity.class, reset).setup().get();
        assertEquals("forgot@example.com", ((TextView) screen.findViewById(R.id.email)).getText().toString());
        screen.findViewById(R.id.reset_password).performClick();

        // A one-element array lets the lambda keep the intent it polled, since a captured local
        // must be effectively final.
        Intent[] back = new Intent[1];
        Await.until("the log-in screen", () -> (back[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), back[0].getComponent().getClassName());
        assertEquals("forgot@example.com", back[0].getStringExtra("EXTRA_EMAIL"));
        // Counts only this address, because the shared cloud may hold resets for other addresses;
        // exactly one shows a single request was sent.
        assertEquals(1, TestApp.CLOUD.passwordResets().stream().filter("forgot@example.com"::equals).count());
    }
}
