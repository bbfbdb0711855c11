package com.solnenix.jalvazo.ui.profile.troubleshooting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.login.Await;
import com.solnenix.jalvazo.ui.profile.ProfileFixture;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Send logs: the device on the network is picked, its logs and a report go with the support mail. */
@RunWith(RobolectricTestRunner.class)
public class TroubleShootingActivityTest {

    @Test
    public void sendLogsMailsTheDeviceLogsAndReport() {
        ProfileFixture.signIn("logs@example.com");
        TestApp.DEVICE.route("GET", "/api/v1/log", r -> "tar of logs".getBytes(StandardCharsets.UTF_8));
        TroubleShootingActivity screen = Robolectric.buildActivity(TroubleShootingActivity.class).setup().get();
        screen.findViewById(R.id.troubleshooting_send_logs).performClick();
        // The device on the network is found by name and listed first.
        Await.until("the topic list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.list) != null);
        ListView topics = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        shadowOf(topics).performItemClick(0);
        Await.until("the confirmation", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.list) == null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the mail", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertTrue(files.toString(), files.get(0).toString().endsWith("info.txt") && files.get(1).toString().endsWith("jalvazo_logs.tar"));
        assertTrue(TestApp.DEVICE.requests().toString(), TestApp.DEVICE.requests().contains("GET /api/v1/log"));
    }
}
