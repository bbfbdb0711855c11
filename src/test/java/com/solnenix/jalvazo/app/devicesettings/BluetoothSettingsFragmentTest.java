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


/** The device's Bluetooth, opened from the widgets screen's "more" settings: its state shown and switched off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class BluetoothSettingsFragmentTest {

    @Test
    public void showsTheDevicesBluetoothAndSwitchesItOff() throws Exception {
        // The device's whole state as the settings read it (apps' widgets listed).
        TestApp.DEVICE.section("bluetooth").addProperty("active", true);
        Intent intent = new Intent(WidgetsFixture.APP, DeviceWidgetsActivity.class)
                .putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", WidgetsFixture.device("bt-settings@example.com", "manual"));
        ActivityController<DeviceWidgetsActivity> controller = Robolectric.buildActivity(DeviceWidgetsActivity.class, intent).setup();
        DeviceWidgetsActivity screen = controller.get();
        AdapterView<?> more = screen.findViewById(2131296641);
        // Streaming music is the first entry; a second tap opens the selected one.
        more.performItemClick(more.getChildAt(0), 0, 0);
        more.performItemClick(more.getChildAt(0), 0, 0);
        Fragment[] shown = new Fragment[1];
        WidgetsFixture.until(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof DeviceWidgetsFragment) shown[0] = f.getChildFragmentManager().findFragmentById(2131296632);
            }
            return shown[0] instanceof BluetoothSettingsFragment && shown[0].getView() != null
                    && shown[0].getView().findViewById(R.id.bt_switch).isClickable();
        });
        CompoundButton bluetooth = shown[0].getView().findViewById(R.id.bt_switch);
        SettingsFixture.until(bluetooth::isChecked);

        bluetooth.performClick();
        SettingsFixture.until(() -> !TestApp.DEVICE.section("bluetooth").get("active").getAsBoolean());
        // Closed here, so none of its listeners acts in a later test.
        controller.pause().stop().destroy();
    }
}
