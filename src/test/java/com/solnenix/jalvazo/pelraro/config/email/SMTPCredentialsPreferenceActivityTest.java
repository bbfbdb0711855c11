/*
 * Tests the mail credentials screen against a local mail server. startMail starts the server once
 * for the class and adds an account with two folders. open taps an email_credentials setting whose
 * only service is imap and opens the server-settings list. signIn fills that list's first four
 * rows and taps the check menu item. Accepted credentials are stored with the server's port; a
 * wrong password stores nothing and shows the connection-failed toast. A mail_folder setting,
 * given signed-in credentials, lists the server's folders and stores the one picked.
 */
package com.solnenix.jalvazo.pelraro.config.email;

import static com.solnenix.jalvazo.pelraro.config.SignInFixture.enter;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.SignInFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.mail.MailStandIn;

/**
 * A mail widget's IMAP credentials: checked by signing in to the mail server, then kept by the device; refused ones are
 * not. Its folder setting lists the folders of the server signed in to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class SMTPCredentialsPreferenceActivityTest {

    /**
     * One server for every test in the class; port stays 0 until it has been started.
     */
    private static final MailStandIn MAIL = new MailStandIn();
    private static int port;

    private static void startMail() throws Exception {
        // Under the lock, only the first call starts the server, and the nonzero port it records
        // marks the server as running.
        synchronized (MAIL) {
            if (port == 0) port = MAIL.start();
        }
        // The account's folders are INBOX and Work, in that order; the folder test picks the
        // second.
        MAIL.addAccount("ann@mail.example", "imap-secret", "INBOX", "Work");
    }

    private static SMTPCredentialsPreferenceActivity open(String email) throws Exception {
        startMail();
        JsonObject property = JsonParser.parseString("{type:'object', class:'email_credentials', google_client_id:'cid',"
                + " google_client_secret:'csecret', properties:{service:{type:'string', enum:['imap']}}}").getAsJsonObject();
        SMTPCredentialsPreferenceActivity screen = SignInFixture.build(SMTPCredentialsPreferenceActivity.class,
                SignInFixture.tapSetting(email, property));
        // This choice shows the list of fields that signIn fills.
        screen.findViewById(R.id.choose_server_settings).performClick();
        until(() -> screen.findViewById(android.R.id.list) != null);
        return screen;
    }

    private static void signIn(SMTPCredentialsPreferenceActivity screen, String password) {
        ListView list = screen.findViewById(android.R.id.list);
        // Rows are filled by position: 0 is the email, 1 the password, 2 the host and 3 the port.
        // The server is reached on the loopback address.
        enter(list, 0, "ann@mail.example");
        enter(list, 1, password);
        enter(list, 2, "127.0.0.1");
        enter(list, 3, Integer.toString(port));
        // The check item starts the sign-in to the server, whose result arrives asynchronously.
        shadowOf(screen).clickMenuItem(R.id.menu_check);
    }

    @Test
    public void imapSignInIsKeptByTheDevice() throws Exception {
        SMTPCredentialsPreferenceActivity screen = open("mail@example.com");
        signIn(screen, "imap-secret");
        until(() -> SignInFixture.stored() != null);
        JsonObject stored = SignInFixture.stored().getAsJsonObject();
        assertEquals("ann@mail.example", stored.get("email").getAsString());
        assertEquals("imap-secret", stored.get("password").getAsString());
        // The service comes from the schema's only enum value.
        assertEquals("imap", stored.get("service").getAsString());
        assertEquals(port, stored.get("port").getAsInt());
    }

    @Test
    public void refusedSignInShowsTheServerError() throws Exception {
        SMTPCredentialsPreferenceActivity screen = open("mail-refused@example.com");
        signIn(screen, "wrong");
        String error = screen.getString(R.string.msg_error_server_connection_failed);
        // The toast is compared with the app's string resource, not with a literal.
        until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, SignInFixture.stored());
    }

    @Test
    public void folderSettingListsTheServersFolders() throws Exception {
        startMail();
        JsonObject credentials = JsonParser.parseString("{type:'object', class:'email_credentials', google_client_id:'cid',"
                + " google_client_secret:'csecret'}").getAsJsonObject();
        JsonObject signedIn = JsonParser.parseString("{service:'imap', email:'ann@mail.example', password:'imap-secret',"
                + " hostname:'127.0.0.1', port:" + port + ", use_ssl:false}").getAsJsonObject();
        JsonObject folder = JsonParser.parseString("{type:'string', format:'mail_folder'}").getAsJsonObject();
        // No screen is started for the folder setting; its chooser opens as a dialog, taken next
        // as the latest one.
        assertNull(SignInFixture.tapSetting("folders@example.com", folder, credentials, signedIn));

        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView list = chooser.findViewById(android.R.id.list);
        // Two rows for the account's two folders, so clicking position 1 picks "Work".
        until(() -> list.getCount() == 2);
        assertTrue(list.isShown());
        list.performItemClick(null, 1, 1);
        until(() -> SignInFixture.stored() != null);
        // The folder is stored as a plain string, not an object.
        assertEquals("Work", SignInFixture.stored().getAsString());
    }
}
