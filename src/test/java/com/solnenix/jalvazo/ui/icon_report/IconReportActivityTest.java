/*
 * Tests IconReportActivity against icons that TestApp.CLOUD holds for a newly signed-in account.
 * signIn makes the cloud account and its icon, stores the local account through the provider and
 * makes it active. report opens the screen for the icon id and presses the report button with
 * whatever reason is selected after setup. await runs the main looper until the screen finishes, a
 * toast appears or a dialog shows, and the assertions then read the icon's reports list. Each
 * e-mail includes System.nanoTime, so tests sharing TestApp.CLOUD in one process get distinct
 * accounts.
 */
package com.solnenix.jalvazo.ui.icon_report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import app.provider.ProviderContract;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import settings.AppSettings;
import stubs.cloud.CloudStandIn;

/** Reporting an icon: the chosen reason goes to the cloud; a repeated report is refused and the screen stays; "other" needs written feedback. */
@RunWith(RobolectricTestRunner.class)
public class IconReportActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Unlike WidgetsFixture.until, this returns without failing after about 10 s, so the
     * assertions that follow report any failure.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private IconReportActivity report(long iconId) {
        // The icon id is passed as a string extra under that key.
        Intent intent = new Intent(app, IconReportActivity.class)
                .putExtra("BaseReportContent.EXTRA_CONTENT_ID", String.valueOf(iconId));
        IconReportActivity activity = Robolectric.buildActivity(IconReportActivity.class, intent).setup().get();
        activity.findViewById(R.id.report_btn).performClick();
        return activity;
    }

    /** Signs in a new account of that e-mail and returns an icon of it in the cloud. */
    private CloudStandIn.Icon signIn(String email) {
        CloudStandIn.Account cloud = TestApp.CLOUD.addAccount(email, "secret1", "Rep");
        CloudStandIn.Icon icon = TestApp.CLOUD.addIcon(email, "heart", 1, new int[][][]{{{0}}}, null);
        ContentValues values = new ContentValues();
        values.put("account_login", email);
        values.put("account_api_key", cloud.apiKey);
        values.put("account_remote_id", cloud.userId);
        Uri row = app.getContentResolver().insert(ProviderContract.Accounts.CONTENT_URI, values);
        // The row id is read from the Uri's last path segment, which for a provider insert is the
        // new row's id.
        AppSettings.getInstance(app).setAccountId(Long.parseLong(row.getLastPathSegment()));
        return icon;
    }

    @Test
    public void reportReachesCloudOnceAndRepeatShowsError() throws Exception {
        String email = "reporter-" + System.nanoTime() + "@example.com";
        CloudStandIn.Icon icon = signIn(email);

        IconReportActivity first = report(icon.id);
        // A first report succeeds and finishes the screen, and the cloud records the reporter's
        // e-mail exactly once.
        await(first::isFinishing);
        assertEquals(Collections.singletonList(email), icon.reports);

        IconReportActivity second = report(icon.id);
        // A second report of the same icon by the same account shows this error toast. The screen
        // stays open and the cloud list still holds one entry.
        String error = app.getString(R.string.REPORT_ERROR_HAPPENED);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());
        assertEquals(1, icon.reports.size());
    }

    @Test
    public void otherReasonNeedsWrittenFeedback() throws Exception {
        CloudStandIn.Icon icon = signIn("other-" + System.nanoTime() + "@example.com");
        Intent intent = new Intent(app, IconReportActivity.class)
                .putExtra("BaseReportContent.EXTRA_CONTENT_ID", String.valueOf(icon.id));
        IconReportActivity activity = Robolectric.buildActivity(IconReportActivity.class, intent).setup().get();
        ((RadioGroup) activity.findViewById(R.id.reason_group)).check(R.id.report_reason_other);
        activity.findViewById(R.id.report_btn).performClick();
        // With "other" chosen, the report button opens a feedback dialog instead of sending
        // straight away.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // One more idle runs anything the dialog posted while showing before its button is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        Button send = feedback.getButton(DialogInterface.BUTTON_POSITIVE);
        // Send stays disabled while the feedback field is empty and turns on once text is set.
        assertFalse(send.isEnabled());
        ((EditText) feedback.findViewById(android.R.id.text1)).setText("Copied from a brand");
        assertTrue(send.isEnabled());
        send.performClick();
        await(activity::isFinishing);
        // Sending the written feedback records exactly one report for the icon.
        assertEquals(1, icon.reports.size());
    }
}
