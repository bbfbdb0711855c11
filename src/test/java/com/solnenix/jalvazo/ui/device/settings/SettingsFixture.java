package com.solnenix.jalvazo.ui.device.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.provider.ProviderContract;
import service.BaseIntentService;
import settings.AppSettings;
import stubs.cloud.CloudStandIn;
import stubs.device.DeviceSettingsRoutes;

/** Signs in an account owning the stand-in device, lists it as the app does, and opens its settings screens. */
final class SettingsFixture {

    static final Application APP = RuntimeEnvironment.getApplication();

    private SettingsFixture() {
    }

    /** The local id of the signed-in account's device, listed (and seen online) by the device list. */
    static long device(String email) throws Exception {
        DeviceSettingsRoutes.install(TestApp.DEVICE);
        CloudStandIn.Account account = TestApp.CLOUD.addAccount(email, "secret12", "Ann");
        TestApp.CLOUD.addDevice(email, email + "-d", "Kitchen", TestApp.DEVICE.host());
        TestApp.DEVICE.remoteId = email + "-d";
        ContentValues values = new ContentValues();
        values.put("account_login", email);
        values.put("account_api_key", account.apiKey);
        values.put("account_remote_id", account.userId);
        Uri uri = APP.getContentResolver().insert(ProviderContract.Accounts.CONTENT_URI, values);
        AppSettings.getInstance(APP).setAccountId(ContentUris.parseId(uri));
        ListView list = Robolectric.buildActivity(DeviceListActivity.class).setup().get().findViewById(android.R.id.list);
        until(() -> list.getCount() == 1 && ((Cursor) list.getItemAtPosition(0)).getInt(3) == 1);
        return ((Cursor) list.getItemAtPosition(0)).getLong(0);
    }

    /** Opens a device screen as its start(...) would, with the device id. */
    static <T extends Activity> T open(Class<T> screen, long deviceId, Intent extras) {
        Intent intent = new Intent(APP, screen).putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper, service starts (each on this thread, as the service's worker would) and enqueued work until the condition holds (10 s at most). */
    static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JobWork.run();
            for (Intent started; (started = shadowOf(APP).getNextStartedService()) != null; ) {
                if (DeviceSettingsService.class.getName().equals(started.getComponent().getClassName())) {
                    DeviceSettingsService service = Robolectric.buildService(DeviceSettingsService.class, started).create().get();
                    Method handle = BaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, started);
                }
            }
            Thread.sleep(20);
        }
        assertTrue("device calls: " + TestApp.DEVICE.requests(), condition.getAsBoolean());
    }
}
