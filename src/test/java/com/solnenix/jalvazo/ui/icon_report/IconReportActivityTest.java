package com.solnenix.jalvazo.ui.icon_report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.provider.ProviderContract;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import settings.AppSettings;
import stubs.cloud.CloudStandIn;

/** Reporting an icon: the chosen reason goes to the cloud; a repeated report is refused and the screen stays. */
@RunWith(RobolectricTestRunner.class)
public class IconReportActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private IconReportActivity report(long iconId) {
        Intent intent = new Intent(app, IconReportActivity.class)
                .putExtra("BaseReportContent.EXTRA_CONTENT_ID", String.valueOf(iconId));
        IconReportActivity activity = Robolectric.buildActivity(IconReportActivity.class, intent).setup().get();
        activity.findViewById(R.id.report_btn).performClick();
        return activity;
    }

    @Test
    public void reportReachesCloudOnceAndRepeatShowsError() throws Exception {
        String email = "reporter-" + System.nanoTime() + "@example.com";
        CloudStandIn.Account cloud = TestApp.CLOUD.addAccount(email, "secret1", "Rep");
        CloudStandIn.Icon icon = TestApp.CLOUD.addIcon(email, "heart", 1, new int[][][]{{{0}}}, null);
        ContentValues values = new ContentValues();
        values.put("account_login", email);
        values.put("account_api_key", cloud.apiKey);
        values.put("account_remote_id", cloud.userId);
        Uri row = app.getContentResolver().insert(ProviderContract.Accounts.CONTENT_URI, values);
        AppSettings.getInstance(app).setAccountId(Long.parseLong(row.getLastPathSegment()));

        IconReportActivity first = report(icon.id);
        await(first::isFinishing);
        assertEquals(Collections.singletonList(email), icon.reports);

        IconReportActivity second = report(icon.id);
        String error = app.getString(R.string.REPORT_ERROR_HAPPENED);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());
        assertEquals(1, icon.reports.size());
    }
}
