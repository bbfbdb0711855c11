/*
 * Tests the setup flow from its first screen to each way it can end. Every test signs in first,
 * because signIn resets TestApp.DEVICE's key and setup status and gives the phone its scan and its
 * Home connection. SetupFixture.setUp and next then follow the screens the app starts. The
 * assertions check TestApp.CLOUD's device list and the device's Wi-Fi section. Error cases are
 * arranged between signing in and starting: another key on the device, a network listed as having
 * no internet, or a key the cloud never issued.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import static com.solnenix.jalvazo.ui.device.setup2.SetupFixture.app;
import static com.solnenix.jalvazo.ui.device.setup2.SetupFixture.next;
import static com.solnenix.jalvazo.ui.device.setup2.SetupFixture.setUp;
import static com.solnenix.jalvazo.ui.device.setup2.SetupFixture.signIn;
import static com.solnenix.jalvazo.ui.device.setup2.SetupFixture.until;
import static com.solnenix.jalvazo.ui.device.setup2.SetupFixture.wifiScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.Config;

import app.provider.ProviderContract;
import stubs.cloud.CloudStandIn;
import stubs.device.DeviceSetupRoutes;

/** A new device set up over its hotspot: registered in the cloud, or the error screen the device's setup status calls for. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobWork.class, SetupFixture.PhoneNetwork.class})
public class DeviceSetupTest {

    // Runs after every test, a failed one too, so the setup service and the changed routes do not
    // carry over.
    @After
    public void tearDown() {
        SetupFixture.tearDown();
    }

    // True when the app's own devices table holds exactly one row with that remote id;
    // try-with-resources closes the cursor, and a null cursor counts as not stored.
    private static boolean stored(String remoteId) {
        try (Cursor c = app().getContentResolver().query(ProviderContract.Devices.CONTENT_URI, null, "device_remote_id=?", new String[]{remoteId}, null)) {
            return c != null && c.getCount() == 1;
        }
    }

    @Test
    public void setsUpADeviceFromTheDeviceList() throws Exception {
        CloudStandIn.Account account = TestApp.CLOUD.addAccount("setup@example.com", "secret12", "Ann");
        signIn(account.email, account.apiKey, account.userId);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // The empty view is shown while the list has no devices; clicking it starts the setup
        // intro.
        until(() -> list.findViewById(android.R.id.empty).isShown());
        list.findViewById(android.R.id.empty).performClick();
        setUp(next(DeviceSetupIntroActivity.class), "home-secret", DeviceSetupSuccessActivity.class);
        // Exactly one device registered for the account, and it joined Home.
        assertEquals(1, TestApp.CLOUD.devices(account.email).size());
        CloudStandIn.Device device = TestApp.CLOUD.devices(account.email).get(0);
        assertEquals("Home", device.ssid);
        // Polled, because the local table may fill after the cloud already holds the device.
        until(() -> stored(device.id));
    }

    @Test
    public void joinsAHiddenNetworkWithTheSecurityChosenUnderOtherNetwork() throws Exception {
        CloudStandIn.Account account = TestApp.CLOUD.addAccount("hidden@example.com", "secret12", "Ann");
        signIn(account.email, account.apiKey, account.userId);
        DeviceSetupHotspotActivity wifi = wifiScreen(Robolectric.buildActivity(DeviceSetupIntroActivity.class).setup().get());
        Spinner networks = wifi.findViewById(R.id.network), security = wifi.findViewById(R.id.security);
        // The last entry of the network spinner, which this test uses as the hidden-network
        // choice.
        networks.setSelection(networks.getCount() - 1);
        // Lets the selection's listener run, so the security spinner and hidden-name field are
        // ready before they are used.
        ShadowLooper.idleMainLooper();
        security.performClick();
        // Index 3 of the security list; the assertion below expects the device to store WPA2.
        security.setSelection(3);
        ((TextView) wifi.findViewById(R.id.input_hidden_ssid)).setText("Home");
        ((TextView) wifi.findViewById(R.id.input_password)).setText("home-secret");
        ShadowLooper.idleMainLooper();
        wifi.findViewById(R.id.btn_connect).performClick();
        next(DeviceSetupPerformActivity.class);
        next(DeviceSetupSuccessActivity.class);
        // Read from the device's Wi-Fi section, which holds what the app sent to it.
        assertEquals("WPA2", TestApp.DEVICE.section("wifi").get("encryption").getAsString());
        assertTrue(TestApp.DEVICE.section("wifi").get("hidden").getAsBoolean());
    }

    @Test
    public void aWrongWifiPasswordOpensTheIncorrectCredentialsScreenWhoseTryAgainReturnsToTheWifiChoice() throws Exception {
        CloudStandIn.Account account = TestApp.CLOUD.addAccount("wrong-wifi@example.com", "secret12", "Ann");
        signIn(account.email, account.apiKey, account.userId);
        // A password other than Home's leads to the incorrect-credentials screen and leaves the
        // cloud without a device.
        Activity error = setUp(Robolectric.buildActivity(DeviceSetupIntroActivity.class).setup().get(), "not-the-secret", DeviceSetupIncorrectCredentialsActivity.class);
        assertTrue(TestApp.CLOUD.devices(account.email).isEmpty());
        error.findViewById(R.id.progress_button).performClick();
        // Try again must return to the Wi-Fi choice screen.
        next(DeviceSetupHotspotActivity.class);
    }

    @Test
    public void aDeviceHoldingAnotherAccountsKeyOpensTheAnotherAccountScreenWhoseGotItReturnsToTheDeviceList() throws Exception {
        CloudStandIn.Account account = TestApp.CLOUD.addAccount("taken@example.com", "secret12", "Ann");
        signIn(account.email, account.apiKey, account.userId);
        // Must follow signIn, which clears the device's key; a key already on the device leads to
        // the another-account screen.
        TestApp.DEVICE.apiKey = "another-accounts-key";
        DeviceSetupIntroActivity intro = Robolectric.buildActivity(DeviceSetupIntroActivity.class).setup().get();
        intro.findViewById(R.id.scan_for_devices).performClick();
        ListView hotspots = next(DeviceSetupScanActivity.class).findViewById(android.R.id.list);
        // The scan has one open hotspot, the device's, so one row is expected.
        until(() -> hotspots.getCount() == 1);
        hotspots.performItemClick(null, 0, 0);
        next(DeviceSetupAnotherAccountActivity.class).findViewById(R.id.got_it_button).performClick();
        // Got it leads back to the device list, and no device is registered.
        next(DeviceListActivity.class);
        assertTrue(TestApp.CLOUD.devices(account.email).isEmpty());
    }

    @Test
    public void aNetworkWithoutInternetOpensTheNoInternetScreen() throws Exception {
        CloudStandIn.Account account = TestApp.CLOUD.addAccount("no-internet@example.com", "secret12", "Ann");
        signIn(account.email, account.apiKey, account.userId);
        // Cleared again by tearDown; until then a setup onto Home ends on the no-internet screen.
        DeviceSetupRoutes.NO_INTERNET.add("Home");
        setUp(Robolectric.buildActivity(DeviceSetupIntroActivity.class).setup().get(), "home-secret", DeviceSetupNoInternetActivity.class);
        assertTrue(TestApp.CLOUD.devices(account.email).isEmpty());
    }

    @Test
    public void anAccountTheServerRefusesOpensTheServerRejectedScreen() throws Exception {
        // No account exists in TestApp.CLOUD for this login or key, so the registration is
        // refused.
        signIn("refused@example.com", "a-key-the-cloud-never-gave", "0");
        setUp(Robolectric.buildActivity(DeviceSetupIntroActivity.class).setup().get(), "home-secret", DeviceSetupServerRejectedActivity.class);
        assertTrue(TestApp.CLOUD.devices("refused@example.com").isEmpty());
    }
}
