/*
 * Tests the re-setup screens. The first test lists an offline device and taps it. It picks a
 * reason in the intro list and follows the reset screen into a normal setup, after which
 * TestApp.CLOUD holds both the old device and the new one. The second test opens the intro
 * directly and picks each reason in turn, checking the screen that reason starts. For the screens
 * with a got-it button, it also checks that the app returns to the device list. pick clicks a row
 * by position, and next consumes started screens up to the one of the expected class.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import static com.solnenix.jalvazo.ui.device.setup2.SetupFixture.HOTSPOT;
import static com.solnenix.jalvazo.ui.device.setup2.SetupFixture.app;
import static com.solnenix.jalvazo.ui.device.setup2.SetupFixture.next;
import static com.solnenix.jalvazo.ui.device.setup2.SetupFixture.setUp;
import static com.solnenix.jalvazo.ui.device.setup2.SetupFixture.signIn;
import static com.solnenix.jalvazo.ui.device.setup2.SetupFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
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
import org.robolectric.annotation.Config;

import stubs.cloud.CloudStandIn;

/** A listed device that is offline is set up again: the re-setup screens ask what the device shows and lead to the screen for it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobWork.class, SetupFixture.PhoneNetwork.class})
public class ReSetupTest {

    // Runs after each test, so the setup service and route changes of one test don't reach the
    // next.
    @After
    public void tearDown() {
        SetupFixture.tearDown();
    }

    /** Taps the re-setup reason at that row of the intro list. */
    private static void pick(ReSetupIntroActivity intro, int row) {
        ListView reasons = intro.findViewById(android.R.id.list);
        // Position and id are both passed as the row number.
        reasons.performItemClick(null, row, row);
    }

    @Test
    public void setsUpAnOfflineDeviceAgainFromTheDeviceList() throws Exception {
        CloudStandIn.Account account = TestApp.CLOUD.addAccount("resetup@example.com", "secret12", "Ann");
        // Registered with a host other than TestApp.DEVICE's, so the device is not reached and
        // clicking it leads to re-setup.
        TestApp.CLOUD.addDevice(account.email, "resetup-off", "Office", "127.255.255.254");
        signIn(account.email, account.apiKey, account.userId);
        ListView list = Robolectric.buildActivity(DeviceListActivity.class).setup().get().findViewById(android.R.id.list);
        until(() -> list.getCount() == 1);
        // The list item's own id is passed, as a real click would.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // Row 2 leads to the reset screen.
        pick(next(ReSetupIntroActivity.class), 2);
        next(ReSetupResetActivity.class).findViewById(R.id.setup_button).performClick();
        setUp(next(DeviceSetupIntroActivity.class), "home-secret", DeviceSetupSuccessActivity.class);
        // The offline device stays listed, and the newly set-up device is the second entry.
        assertEquals(2, TestApp.CLOUD.devices(account.email).size());
        assertEquals("Home", TestApp.CLOUD.devices(account.email).get(1).ssid);
    }

    @Test
    public void eachReasonOpensItsScreen() throws Exception {
        signIn("reasons@example.com", "key", "0");
        // Carries the hotspot name, so the wrong-network screen can mention it.
        Intent known = new Intent(app(), ReSetupIntroActivity.class).putExtra("EXTRA_JALVAZO_WIFI", HOTSPOT);
        ReSetupIntroActivity intro = Robolectric.buildActivity(ReSetupIntroActivity.class, known).setup().get();
        pick(intro, 0);
        next(ReSetupLostWifiActivity.class).findViewById(R.id.setup_button).performClick();
        next(DeviceSetupScanActivity.class);
        // The same intro is reused, since it remains built after each pick and later rows can
        // still be clicked on it.
        pick(intro, 1);
        TextView wrongNetwork = next(DeviceSetupClientWifiFailActivity.class).findViewById(R.id.text_2);
        assertTrue(wrongNetwork.getText().toString().contains(HOTSPOT));
        // A fresh intro without the hotspot extra; row 1 then leads to the reach-fail screen
        // instead.
        pick(Robolectric.buildActivity(ReSetupIntroActivity.class).setup().get(), 1);
        next(DeviceSetupClientReachFailActivity.class);
        pick(intro, 3);
        next(ReSetupTurnedOffActivity.class).findViewById(R.id.got_it_button).performClick();
        // Read right after the click, with no wait, so the device list must be the next started
        // activity.
        assertEquals(DeviceListActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        pick(intro, 4);
        next(ReSetupShouldBeNearActivity.class).findViewById(R.id.got_it_button).performClick();
        assertEquals(DeviceListActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
