package com.solnenix.jalvazo.ui.notifications_filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonPrimitive;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.provider.ProviderContract;
import settings.AppSettings;
import stubs.cloud.CloudStandIn;
import stubs.device.BluetoothNotificationsRoutes;
import stubs.device.DeviceStandIn;

/** Choosing the apps whose notifications the device shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class NotificationsFilterActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A condition for until that may throw, so helpers such as row, which itself polls, can be
     * called inside it.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Polls up to 500 rounds, each idling the main looper, running JobWork's queued work and
     * sleeping 20 ms, which is about 10 s of sleep in all.
     */
    private static void until(Check condition) throws Exception {
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JobWork.run();
            Thread.sleep(20);
        }
        // Evaluated once more after the loop so the test fails with an assertion if the condition
        // never held.
        assertTrue(condition.holds());
    }

    /**
     * Registers the package with Robolectric's package manager so the screen finds it installed;
     * applicationInfo carries the same package name.
     */
    private void installed(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The list's row at the position, once the screen shows it. */
    private static View row(NotificationsFilterActivity screen, int position) throws Exception {
        View[] row = new View[1];
        until(() -> {
            RecyclerView list = screen.findViewById(R.id.filter_items_list);
            // The list or its holder may not exist until the adapter is bound; null makes the poll
            // try again.
            RecyclerView.ViewHolder holder = list == null ? null : list.findViewHolderForAdapterPosition(position);
            row[0] = holder == null ? null : holder.itemView;
            // isShown also requires every parent to be visible, so a row inside a hidden container
            // does not count.
            return row[0] != null && row[0].isShown();
        });
        return row[0];
    }

    @Test
    public void twoAppsTappedOnAreChosenOnTheDevice() throws Exception {
        DeviceStandIn device = TestApp.DEVICE;
        installed("com.whatsapp");
        installed("org.telegram.messenger");
        String email = "filter@example.com";
        CloudStandIn.Account account = TestApp.CLOUD.addAccount(email, "secret12", "Ann");
        TestApp.CLOUD.addDevice(email, email + "-d", "Kitchen", device.host());
        device.remoteId = email + "-d";
        ContentValues values = new ContentValues();
        values.put("account_login", email);
        values.put("account_api_key", account.apiKey);
        values.put("account_remote_id", account.userId);
        AppSettings.getInstance(app).setAccountId(ContentUris.parseId(app.getContentResolver().insert(ProviderContract.Accounts.CONTENT_URI, values)));
        ListView devices = Robolectric.buildActivity(DeviceListActivity.class).setup().get().findViewById(android.R.id.list);
        // Waits until the list holds the one device and its cursor's column 3 reads 1; column 0 is
        // then taken as the device id.
        until(() -> devices.getCount() == 1 && ((Cursor) devices.getItemAtPosition(0)).getInt(3) == 1);

        Intent intent = new Intent(app, NotificationsFilterActivity.class)
                .putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", ((Cursor) devices.getItemAtPosition(0)).getLong(0));
        NotificationsFilterActivity screen = Robolectric.buildActivity(NotificationsFilterActivity.class, intent).setup().get();
        // The installed supported apps, sorted, then "Other apps"; a tap cancels an earlier one still in flight.
        row(screen, 0).performClick();
        // Both the device's whitelist and the checked switch must show the first tap done before
        // the second, since a new tap cancels one still in flight.
        until(() -> BluetoothNotificationsRoutes.whitelist(device).size() == 1 && ((Checkable) row(screen, 0).findViewById(R.id.app_switch)).isChecked());
        // Two installed supported apps plus "Other apps" make 3 rows.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.filter_items_list)).getAdapter().getItemCount());
        row(screen, 1).performClick();
        until(() -> BluetoothNotificationsRoutes.whitelist(device).size() == 2);
        assertTrue(BluetoothNotificationsRoutes.whitelist(device).contains(new JsonPrimitive("com.whatsapp")));
        assertTrue(BluetoothNotificationsRoutes.whitelist(device).contains(new JsonPrimitive("org.telegram.messenger")));
        // Polled because the value for this device's remote id may be stored after the whitelist
        // reaches the device.
        until(() -> "2".equals(AppSettings.getInstance(app).getNotificationsFilterValue(email + "-d")));
    }
}
