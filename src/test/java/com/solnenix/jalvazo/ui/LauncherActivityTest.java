/*
 * Checks where LauncherActivity sends the user by reading each start from Robolectric's record of
 * the application's started activities. nextStarted pops one start from that record per call, so
 * the order of calls matters. What AppSettings holds decides the branch the launcher takes.
 */
package com.solnenix.jalvazo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;
import com.solnenix.jalvazo.ui.login.LoginActivity;
import com.solnenix.jalvazo.ui.login.NewAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.AppSettings;

/** The app's start: LauncherActivity routes to the welcome screen, the device list or a store link. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the next recorded start and returns its class name; if nothing was started the intent
     * is null and the call throws, which fails the test.
     */
    private String nextStarted() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutAccountOpensWelcomeWhoseChoicesLeadToLogInAndSignUp() {
        // With no account id saved, the launcher routes to WelcomeActivity.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(WelcomeActivity.class.getName(), nextStarted());

        // The welcome screen is built on its own to click its two buttons; each click records one
        // start, checked straight after so the pops stay in step.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted());
        welcome.findViewById(R.id.welcome_create_account).performClick();
        assertEquals(NewAccountActivity.class.getName(), nextStarted());
    }

    @Test
    public void withAccountOpensDeviceList() {
        // Any stored account id sends the launcher to the device list; no account row is inserted
        // for the value 7 here.
        AppSettings.getInstance(app).setAccountId(7);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(DeviceListActivity.class.getName(), nextStarted());
    }

    @Test
    public void urlExtraOpensTheLinkAfterRouting() {
        Intent launch = new Intent(app, LauncherActivity.class).putExtra("url", "https://store.example/app/1");
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        // The most recent start comes first.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://store.example/app/1"), view.getData());
        // The routing start is still recorded after the view intent is popped; no account is
        // stored, so it is the welcome screen.
        assertEquals(WelcomeActivity.class.getName(), nextStarted());
    }
}
