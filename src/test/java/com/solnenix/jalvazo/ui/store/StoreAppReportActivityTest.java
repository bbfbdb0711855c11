/*
 * Opens the report screen for an app added to the test cloud under a new fixture account, then
 * drives its reason radio buttons and report button. In one case a sent report must reach the
 * cloud's record of the app under the reporter's e-mail and close the screen. In the other,
 * choosing "other" must open a feedback dialog whose send button starts disabled, and the screen
 * must stay open.
 */
package com.solnenix.jalvazo.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioButton;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import stubs.cloud.CloudStandIn;

/** Reporting a store app: the reason goes to the cloud; "other" needs a non-empty feedback. */
@RunWith(RobolectricTestRunner.class)
public class StoreAppReportActivityTest {

    /**
     * Each test passes its own e-mail and package, so its account and app stay apart from records
     * that other tests add to TestApp.CLOUD.
     */
    private StoreAppReportActivity open(String email, String pkg) {
        new StoreFixture(email);
        TestApp.CLOUD.addApp(pkg, "Reported", 101);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreAppReportActivity.class)
                .putExtra("BaseReportContent.EXTRA_CONTENT_ID", pkg);
        StoreAppReportActivity activity = Robolectric.buildActivity(StoreAppReportActivity.class, intent).setup().get();
        // The account can still be null right after setup, so the tests act only once it is set.
        StoreFixture.await("account", () -> activity.getAccountVO() != null);
        return activity;
    }

    @Test
    public void reportIsSentAndTheScreenCloses() {
        StoreAppReportActivity activity = open("report@store.test", "com.test.reported");
        ((RadioButton) activity.findViewById(R.id.radio_sexual_content)).setChecked(true);
        activity.findViewById(R.id.report_btn).performClick();
        StoreFixture.await("report sent", activity::isFinishing);
        CloudStandIn.App app = TestApp.CLOUD.app("com.test.reported");
        assertEquals(java.util.Collections.singletonList("report@store.test"), app.reports);
    }

    @Test
    public void otherReasonWithEmptyFeedbackCannotBeSent() {
        StoreAppReportActivity activity = open("report-other@store.test", "com.test.other");
        ((RadioButton) activity.findViewById(R.id.radio_other)).setChecked(true);
        activity.findViewById(R.id.report_btn).performClick();
        StoreFixture.await("feedback editor", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the feedback still empty, the dialog's positive button stays disabled, so nothing
        // can be sent.
        assertFalse(editor.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertFalse(activity.isFinishing());
    }
}
