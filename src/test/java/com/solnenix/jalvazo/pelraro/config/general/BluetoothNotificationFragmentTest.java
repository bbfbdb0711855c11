/*
 * Sets up an emulated phone with Bluetooth LE on, the Bluetooth permissions granted and this app
 * enabled as a notification listener. It then opens a device's widgets screen and walks the "more"
 * list to the Bluetooth notifications fragment. Clicking that fragment's main control must leave
 * exactly one phone registered with the device, and enabled. A custom route holds back the
 * device's Bluetooth answer until the notifications request has been seen, which fixes the order
 * of the two responses.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.APP;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.services.NotificationService;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsFragment;
import com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.device.BluetoothNotificationsRoutes;

/** The device's Bluetooth notifications, opened from the widgets screen's "more" settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class BluetoothNotificationFragmentTest {

    @Test
    public void switchingNotificationsOnEnablesThisPhoneOnTheDevice() throws Exception {
        // Scan, advertise and connect permissions, the LE feature and an enabled adapter are all
        // in place before the screen opens.
        shadowOf(APP).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(APP.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(APP.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // The secure setting names this app's NotificationService as an enabled notification
        // listener.
        Settings.Secure.putString(APP.getContentResolver(), "enabled_notification_listeners", APP.getPackageName() + "/" + NotificationService.class.getName());
        // No Play services here: the phone's key is then a random one.
        shadowOf(APP).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The device answers the notifications poll before its Bluetooth state, as it may on a phone.
        TestApp.DEVICE.route("GET", "/api/v1/bluetooth/?", r -> {
            // Tries up to 100 times, 20 ms apart (about two seconds), for a recorded request
            // containing bluetooth/notifications. If none comes, the Bluetooth section is answered
            // anyway.
            for (int i = 0; i < 100 && TestApp.DEVICE.requests().stream().noneMatch(q -> q.contains("bluetooth/notifications")); i++) TestApp.DEVICE.wait(20);
            return TestApp.DEVICE.section("bluetooth");
        });
        DeviceWidgetsActivity screen = WidgetsFixture.open(WidgetsFixture.device("bt-notify@example.com", "manual"));

        // The list is found by a raw resource id.
        AdapterView<?> more = screen.findViewById(2131296641);
        // Streaming music, then notifications (hardware 2 with Bluetooth LE); a second tap opens the selected one.
        int at = 1;
        // A one-element array lets the polling lambda hand the fragment it finds back out.
        Fragment[] shown = new Fragment[1];
        more.performItemClick(more.getChildAt(at), at, at);
        more.performItemClick(more.getChildAt(at), at, at);
        until(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                // The fragment is looked up afresh on every poll, in each DeviceWidgetsFragment's
                // child manager, by a raw container id.
                if (f instanceof DeviceWidgetsFragment) shown[0] = f.getChildFragmentManager().findFragmentById(2131296632);
            }
            // The click below is made only once the fragment has a view and its main control
            // accepts clicks.
            return shown[0] instanceof BluetoothNotificationFragment && shown[0].getView() != null
                    && shown[0].getView().findViewById(R.id.view_notification_main_control).isClickable();
        });
        shown[0].getView().findViewById(R.id.view_notification_main_control).performClick();
        // Exactly one phone must be registered with the device, and its enabled flag must be true.
        until(() -> BluetoothNotificationsRoutes.phones(TestApp.DEVICE).size() == 1
                && BluetoothNotificationsRoutes.phones(TestApp.DEVICE).entrySet().iterator().next().getValue().getAsJsonObject().get("enabled").getAsBoolean());
    }
}
