package com.solnenix.jalvazo.ui.profile.manage_account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.WelcomeActivity;
import com.solnenix.jalvazo.ui.login.Await;
import com.solnenix.jalvazo.ui.profile.ProfileFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudStandIn;

/** Manage account: name and password changes reach the cloud; deleting the account ends the session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class ManageAccountActivityTest {

    private ManageAccountActivity open() {
        ManageAccountActivity screen = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
        // != VISIBLE accepts both GONE and INVISIBLE.
        Await.until("the account shown", () -> screen.findViewById(R.id.manage_account_progress).getVisibility() != android.view.View.VISIBLE);
        return screen;
    }

    private static void answer(String text) {
        // The latest dialog is the one opened by the preceding click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void changedNameIsHeldByTheCloudAndShown() {
        CloudStandIn.Account cloud = ProfileFixture.signIn("rename@example.com");
        ManageAccountActivity screen = open();
        screen.findViewById(R.id.manage_account_change_name).performClick();
        answer("New Name");
        TextView name = screen.findViewById(R.id.manage_account_name);
        // contentEquals compares with the TextView's CharSequence without converting it.
        Await.until("the new name shown", () -> "New Name".contentEquals(name.getText()));
        assertEquals("New Name", cloud.name);
    }

    private static void changePassword(String old, String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_change_old_password_text)).setText(old);
        ((EditText) dialog.findViewById(R.id.password_change_password_text)).setText(password);
        ((EditText) dialog.findViewById(R.id.password_change_repeat_text)).setText(password);
        // Lets pending main-looper tasks run before OK is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void passwordChangeNeedsTheRightCurrentPassword() {
        CloudStandIn.Account cloud = ProfileFixture.signIn("pass@example.com");
        ManageAccountActivity screen = open();
        screen.findViewById(R.id.manage_account_change_password).performClick();
        changePassword("wrong1", "Better123");
        // A toast is the refusal; the cloud password stays "secret1".
        Await.until("the refusal shown", () -> ShadowToast.getLatestToast() != null);
        assertEquals("secret1", cloud.password);

        // No new click: the same dialog is still the latest, and the right current password is
        // typed into it.
        changePassword("secret1", "Better123");
        Await.until("the new password held", () -> "Better123".equals(cloud.password));
        // The dialog closes only after the accepted change.
        Await.until("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deletingWithThePasswordRemovesTheAccountAndOpensWelcome() {
        ProfileFixture.signIn("delete@example.com");
        ManageAccountActivity screen = open();
        screen.findViewById(R.id.manage_account_delete).performClick();
        answer("secret1");
        // account returns null once the cloud has deleted the account.
        Await.until("the account gone", () -> TestApp.CLOUD.account("delete@example.com") == null);
        Await.until("the welcome screen", () -> {
            // peek leaves the intent queued, unlike getNextStartedActivity.
            android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && WelcomeActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertNull(TestApp.CLOUD.account("delete@example.com"));
    }
}
