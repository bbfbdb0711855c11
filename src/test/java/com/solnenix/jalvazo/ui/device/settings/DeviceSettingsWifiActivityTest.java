/*
 * Opens the Wi-Fi screen through the settings entry and waits for the device's network name. It
 * then drives the screen's two controls. Unchecking the indicator switch must write false to the
 * device's guiStatusIndicators section. Forgetting the network, once confirmed in the dialog, must
 * clear the device's active Wi-Fi and bring the app back to the device list. Afterwards the active
 * flag is set back for other tests that share TestApp.DEVICE.
 */
package com.solnenix.jalvazo.ui.device.settings;

import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.device;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.started;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.tap;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.until;
import static org.junit.Assert.assertEquals;

import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The device's Wi-Fi, opened from its settings: its network shown, the indicator switched off, the network forgotten. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DeviceSettingsWifiActivityTest {

    @Test
    public void showsTheNetworkSwitchesTheIndicatorAndForgetsTheNetwork() throws Exception {
        DeviceSettingsWifiActivity screen = Robolectric.buildActivity(DeviceSettingsWifiActivity.class, tap(device("wifi@example.com"), R.string.WIFI_KEY)).setup().get();
        // The network name appears only once the device's Wi-Fi values have loaded, so the switch
        // below already reflects the device.
        until(() -> "Home".equals(((TextView) screen.findViewById(R.id.essidText)).getText().toString()));
        Switch indicator = screen.findViewById(R.id.wifiSwitch);
        // The switch starts checked, from the device's own indicator value.
        assertEquals(true, indicator.isChecked());

        indicator.setChecked(false);
        // The value is stored on the device as a string, hence the comparison with "false".
        until(() -> "false".equals(TestApp.DEVICE.section("guiStatusIndicators").get("wifi_connection").getAsString()));
        screen.findViewById(R.id.forgetNetwork).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The forget request is sent only after the dialog's positive button is clicked above.
        until(() -> !TestApp.DEVICE.section("wifi").get("active").getAsBoolean());
        // started takes the started activities in turn until the device list is among them.
        started(DeviceListActivity.class);
        TestApp.DEVICE.section("wifi").addProperty("active", true);
    }
}
