/*
 * Drives Send logs from TroubleShootingActivity. The screen opens a topic list dialog; the first
 * topic is picked and the following confirmation accepted. The ACTION_SEND_MULTIPLE intent that
 * results carries info.txt and the device's tar. sendLogs and attachedLog are public and static so
 * other tests of the same flow can reuse them, and attachedLog reads the archive from the app's
 * files directory.
 */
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    /** Picks the first topic of the support list the screen opened, confirms it and returns the mail (with attachments) that is started. */
    public static Intent sendLogs() {
        // The topic dialog is told apart from later ones by having android.R.id.list.
        Await.until("the topic list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.list) != null);
        ListView topics = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The shadow's performItemClick runs the list's item listener for position 0.
        shadowOf(topics).performItemClick(0);
        // The confirmation is a showing dialog without a list, so the click below cannot land on
        // the topic dialog.
        Await.until("the confirmation", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.list) == null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] mail = new Intent[1];
        // Each poll pops one started intent; others are dropped until one with
        // ACTION_SEND_MULTIPLE appears.
        Await.until("the mail", () -> (mail[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_SEND_MULTIPLE.equals(mail[0].getAction()));
        return mail[0];
    }

    /** The device's log as the mail attaches it. */
    public static String attachedLog(Intent mail) throws Exception {
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The tar must be the last attachment; files.toString() is the failure message.
        assertTrue(files.toString(), files.get(files.size() - 1).toString().endsWith("jalvazo_logs.tar"));
        // Read as UTF-8 text; a tar header begins with the member's name, so plain string checks
        // work on it.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "jalvazo_logs.tar").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sendLogsMailsTheDeviceLogsAndReport() throws Exception {
        ProfileFixture.signIn("logs@example.com");
        // The fixture's signed-in account gives the screen an account to report for.
        TroubleShootingActivity screen = Robolectric.buildActivity(TroubleShootingActivity.class).setup().get();
        screen.findViewById(R.id.troubleshooting_send_logs).performClick();
        // The device on the network is found by name and listed first.
        Intent mail = sendLogs();
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly two attachments: the report first, then the log.
        assertEquals(2, files.size());
        assertTrue(files.toString(), files.get(0).toString().endsWith("info.txt"));
        // The device's own log: a tar archive with its serial number and the calls it received.
        String log = attachedLog(mail);
        // device.log is the archive's first member; the serial number and the GET of the log
        // endpoint must appear in it.
        assertTrue(log, log.startsWith("device.log") && log.contains("SA000000000001") && log.contains("GET /api/v1/log"));
    }
}
