/*
 * Tests sign-up through NewAccountActivity with TestApp.CLOUD as the backend. fill builds the
 * screen, types the same password into both password fields and presses sign up. The tests then
 * follow the started intents: first the activation screen, then the device list once the cloud
 * confirms the e-mail. Started activities do not run by themselves, so each next screen is built
 * from the captured intent.
 */
package com.solnenix.jalvazo.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;
import com.solnenix.jalvazo.ui.login.account_activation.AccountActivationActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import settings.AppSettings;

/** Signing up makes the cloud account, waits on the activation screen until its e-mail is confirmed, then opens the device list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class NewAccountActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private NewAccountActivity fill(String name, String email, String password) {
        NewAccountActivity signUp = Robolectric.buildActivity(NewAccountActivity.class).setup().get();
        ((TextView) signUp.findViewById(R.id.name_input)).setText(name);
        ((TextView) signUp.findViewById(R.id.email_input)).setText(email);
        ((TextView) signUp.findViewById(R.id.password_input)).setText(password);
        ((TextView) signUp.findViewById(R.id.confirm_input)).setText(password);
        signUp.findViewById(R.id.sign_up_button).performClick();
        return signUp;
    }

    @Test
    public void newAccountIsMadeThenActivated() throws Exception {
        fill("Nia", "new@example.com", "secret1");
        Intent[] next = new Intent[1];
        // Polling removes the intent from the started-activity queue, so the array keeps it for
        // the build below.
        Await.until("the activation screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(AccountActivationActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("secret1", TestApp.CLOUD.account("new@example.com").password);
        // The local account already exists before activation, and its id is compared with the
        // active account at the end.
        AccountVO account = AccountVO.getByLogin(app.getContentResolver(), "new@example.com");

        // The e-mail is confirmed before the activation screen is built, so that screen goes on to
        // start the device list.
        TestApp.CLOUD.confirmEmail("new@example.com");
        Robolectric.buildActivity(AccountActivationActivity.class, next[0]).setup();
        Await.until("the device list", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(DeviceListActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(account.id, AppSettings.getInstance(app).getAccountId());
    }

    @Test
    public void activationMailIsSentAgainByTheCloud() {
        fill("Rae", "again@example.com", "secret1");
        Intent[] next = new Intent[1];
        Await.until("the activation screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Pressing resend asks the cloud to mail the activation again, and the toast confirms it.
        Robolectric.buildActivity(AccountActivationActivity.class, next[0]).setup().get().findViewById(R.id.activation_resend).performClick();
        Await.until("the mail sent", () -> app.getString(R.string.activation_email_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The cloud's mail list holds only this address.
        assertEquals(List.of("again@example.com"), TestApp.CLOUD.activationMails());
    }

    @Test
    public void emptyOrMalformedEmailIsRefusedOnScreen() {
        // An empty e-mail puts the error on the layout as soon as sign up is pressed.
        NewAccountActivity signUp = fill("Nia", "", "secret1");
        TextInputLayout emailLayout = signUp.findViewById(R.id.email_layout);
        assertEquals(app.getText(R.string.invalid_email_address), emailLayout.getError());

        ((TextView) signUp.findViewById(R.id.email_input)).setText("nia@");
        // An address with nothing after the at sign is refused in the same way.
        signUp.findViewById(R.id.sign_up_button).performClick();
        assertEquals(app.getText(R.string.invalid_email_address), emailLayout.getError());
        // No cloud account exists for it and no request containing /reg was made, so validation
        // stops before any call.
        assertNull(TestApp.CLOUD.account("nia@"));
        assertFalse(TestApp.CLOUD.requests().stream().anyMatch(r -> r.contains("/reg")));
    }
}
