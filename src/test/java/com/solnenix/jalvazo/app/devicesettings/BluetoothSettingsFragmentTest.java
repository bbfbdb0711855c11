package app.devicesettings;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.device.settings.SettingsFixture;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsFragment;
import com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


/** The device's Bluetooth, opened from the widgets screen's "more" settings: its state shown and switched off, or on after the screen came back and the device refused its load. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class BluetoothSettingsFragmentTest {

    /** The widgets screen with the Bluetooth settings opened from its "more" list. */
    private static ActivityController<DeviceWidgetsActivity> openBluetooth(String email) throws Exception {
        Intent intent = new Intent(WidgetsFixture.APP, DeviceWidgetsActivity.class)
                .putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", WidgetsFixture.device(email, "manual"));
        ActivityController<DeviceWidgetsActivity> controller = Robolectric.buildActivity(DeviceWidgetsActivity.class, intent).setup();
        AdapterView<?> more = controller.get().findViewById(2131296641);
        // Streaming music is the first entry; a second tap opens the selected one.
        more.performItemClick(more.getChildAt(0), 0, 0);
        more.performItemClick(more.getChildAt(0), 0, 0);
        return controller;
    }

    /** The Bluetooth settings' switch, once their device load has ended. */
    private static CompoundButton loadedSwitch(DeviceWidgetsActivity screen) throws Exception {
        Fragment[] shown = new Fragment[1];
        // Polled, and the fragment is looked up again on each try, because recreating the activity
        // replaces the fragments.
        WidgetsFixture.until(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof DeviceWidgetsFragment) shown[0] = f.getChildFragmentManager().findFragmentById(2131296632);
            }
            // A clickable switch is taken as the sign that the settings' device load has ended.
            return shown[0] instanceof BluetoothSettingsFragment && shown[0].getView() != null
                    && shown[0].getView().findViewById(R.id.bt_switch).isClickable();
        });
        return shown[0].getView().findViewById(R.id.bt_switch);
    }

    @Test
    public void showsTheDevicesBluetoothAndSwitchesItOff() throws Exception {
        // The device's whole state as the settings read it (apps' widgets listed).
        TestApp.DEVICE.section("bluetooth").addProperty("active", true);
        ActivityController<DeviceWidgetsActivity> controller = openBluetooth("bt-settings@example.com");
        CompoundButton bluetooth = loadedSwitch(controller.get());
        // Waits because the switch may show the device's state only some time after the load.
        SettingsFixture.until(bluetooth::isChecked);

        bluetooth.performClick();
        SettingsFixture.until(() -> !TestApp.DEVICE.section("bluetooth").get("active").getAsBoolean());
        // Closed here, so none of its listeners acts in a later test.
        controller.pause().stop().destroy();
    }

    @Test
    public void switchesBluetoothOnWhenTheDeviceRefusedTheLoadAfterTheScreenCameBack() throws Exception {
        TestApp.DEVICE.section("bluetooth").addProperty("active", false);
        ActivityController<DeviceWidgetsActivity> controller = openBluetooth("bt-settings-refused@example.com");
        loadedSwitch(controller.get());
        // Turned, the screen comes back with the saved Bluetooth state; the device refuses the settings' new load.
        TestApp.DEVICE.apiKey = "another-accounts-key";
        CompoundButton bluetooth;
        try {
            // recreate rebuilds the activity from its saved state, and the wait finds the new
            // Bluetooth fragment.
            bluetooth = loadedSwitch(controller.recreate().get());
        } finally {
            TestApp.DEVICE.apiKey = null;
        }

        bluetooth.performClick();
        // Shows that the click still reaches the device after the refused load: its active flag
        // becomes true.
        SettingsFixture.until(() -> TestApp.DEVICE.section("bluetooth").get("active").getAsBoolean());
        // Closed here so that none of its listeners acts in a later test.
        controller.pause().stop().destroy();
    }
}
