package com.solnenix.jalvazo.ui.profile.manage_account.change_email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.ui.login.Await;
import com.solnenix.jalvazo.ui.profile.ProfileFixture;
import com.solnenix.jalvazo.ui.profile.manage_account.change_email.email_changed.EmailChangedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.cloud.CloudStandIn;

/** A new e-mail is sent to the cloud, which holds it until confirmed; the confirmation screen names it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class ChangeEmailActivityTest {

    @Test
    public void newEmailIsHeldByTheCloudAndConfirmed() {
        CloudStandIn.Account cloud = ProfileFixture.signIn("before@example.com");
        ChangeEmailActivity screen = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
        TextView current = screen.findViewById(R.id.change_email_current);
        // The current address appears only after the screen loads the account.
        Await.until("the current e-mail", () -> "before@example.com".contentEquals(current.getText()));

        ((EditText) screen.findViewById(R.id.change_email_new_text)).setText("after@example.com");
        screen.findViewById(R.id.change_email_submit).performClick();
        // Finishing is the signal that the cloud accepted the request.
        Await.until("the confirmation screen", screen::isFinishing);
        // newEmail holds the requested address pending confirmation.
        assertEquals("after@example.com", cloud.newEmail);

        // getNextStartedActivity pops the intent the screen started on success.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EmailChangedActivity.class.getName(), next.getComponent().getClassName());
        EmailChangedActivity changed = Robolectric.buildActivity(EmailChangedActivity.class, next).setup().get();
        // contains rather than equals, as the text is a sentence around the address.
        assertTrue(((TextView) changed.findViewById(android.R.id.text1)).getText().toString().contains("after@example.com"));
    }
}
