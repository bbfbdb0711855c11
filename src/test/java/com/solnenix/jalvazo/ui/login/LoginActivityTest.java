/*
 * Logs in through LoginActivity with an account and device set up in TestApp.CLOUD. It then checks
 * that the device list starts, that the local account row holds the cloud's API key and that this
 * row is the active account.
 */
package com.solnenix.jalvazo.ui.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.AppSettings;

/** Logging in with a cloud account stores it as the active account and opens the device list. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logInStoresTheAccountAndOpensTheDeviceList() throws Exception {
        TestApp.CLOUD.addAccount("login@example.com", "secret1", "Lee");
        TestApp.CLOUD.addDevice("login@example.com", "login-dev", "Desk");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.email_input)).setText("login@example.com");
        ((TextView) login.findViewById(R.id.password_input)).setText("secret1");
        login.findViewById(R.id.log_in_button).performClick();

        // A one-slot array lets the lambda pass out the started intent. Each poll removes an
        // intent from Robolectric's queue, so the one found must be kept.
        Intent[] next = new Intent[1];
        Await.until("the device list", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(DeviceListActivity.class.getName(), next[0].getComponent().getClassName());
        AccountVO account = AccountVO.getByLogin(app.getContentResolver(), "login@example.com");
        // The local row stores the API key that the cloud issued for that login.
        assertEquals(TestApp.CLOUD.account("login@example.com").apiKey, account.apiKey);
        // The active account id is the id of the row just stored.
        assertEquals(account.id, AppSettings.getInstance(app).getAccountId());
    }
}
