/*
 * Helpers shared by the settings tests. device() registers an account and a device in
 * TestApp.CLOUD, points TestApp.DEVICE at that device, stores the account and waits for the device
 * list to show it. open() and tap() then start settings screens for the local id it returns. Every
 * wait goes through until. Each round of until advances the main looper, the queued job work and
 * the DeviceSettingsService starts on the test thread, so calls that reach the device finish
 * without real threads.
 */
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
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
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

/** Signs in an account owning the stand-in device, lists it as the app does, and opens its settings screens. */
public final class SettingsFixture {

    /**
     * The Robolectric application, used for content, settings and reading started activities and
     * services.
     */
    public static final Application APP = RuntimeEnvironment.getApplication();

    private SettingsFixture() {
    }

    /** The local id of the signed-in account's device, listed (and seen online) by the device list. */
    public static long device(String email) throws Exception {
        CloudStandIn.Account account = TestApp.CLOUD.addAccount(email, "secret12", "Ann");
        // The device is registered with TestApp.DEVICE's host, so the app's calls for it reach
        // TestApp.DEVICE.
        TestApp.CLOUD.addDevice(email, email + "-d", "Kitchen", TestApp.DEVICE.host());
        // Makes TestApp.DEVICE answer as the device just registered.
        TestApp.DEVICE.remoteId = email + "-d";
        ContentValues values = new ContentValues();
        values.put("account_login", email);
        values.put("account_api_key", account.apiKey);
        values.put("account_remote_id", account.userId);
        Uri uri = APP.getContentResolver().insert(ProviderContract.Accounts.CONTENT_URI, values);
        // Makes the new account the one the app uses; this must happen before the device list is
        // built.
        AppSettings.getInstance(APP).setAccountId(ContentUris.parseId(uri));
        ListView list = Robolectric.buildActivity(DeviceListActivity.class).setup().get().findViewById(android.R.id.list);
        // Waits for exactly one row whose column 3 holds 1; column 0 of that row is the local id
        // returned.
        until(() -> list.getCount() == 1 && ((Cursor) list.getItemAtPosition(0)).getInt(3) == 1);
        return ((Cursor) list.getItemAtPosition(0)).getLong(0);
    }

    /** Opens a device screen as its start(...) would, with the device id. */
    public static <T extends Activity> T open(Class<T> screen, long deviceId, Intent extras) {
        Intent intent = new Intent(APP, screen).putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        // Added after the id, so extras holding the same key replace it.
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the device's settings list, waits for the device's values (its network) and taps the entry of key; returns the screen it starts. */
    public static Intent tap(long deviceId, int key) throws Exception {
        DeviceSettingsActivity settings = open(DeviceSettingsActivity.class, deviceId, null);
        // Two holders written from the lambda: index 0 is the entry for key, index 1 the Wi-Fi
        // entry.
        Preference[] entry = new Preference[2];
        until(() -> {
            PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
            entry[0] = f == null ? null : f.findPreference(settings.getString(key));
            entry[1] = f == null ? null : f.findPreference(settings.getString(R.string.WIFI_KEY));
            // A Wi-Fi summary being set shows the device's values have loaded, so the entry tapped
            // next opens its screen with them.
            return entry[0] != null && entry[1] != null && entry[1].getSummary() != null;
        });
        entry[0].getOnPreferenceClickListener().onPreferenceClick(entry[0]);
        // The intent of the screen the click started, ready for Robolectric.buildActivity.
        return shadowOf(APP).getNextStartedActivity();
    }

    /** Waits for the app to start the given screen (started screens are taken most recent first); returns its intent. */
    public static Intent started(Class<? extends Activity> screen) throws Exception {
        Intent[] found = new Intent[1];
        until(() -> {
            // Takes started activities in turn until one is of the class; the others are consumed
            // and lost.
            for (Intent next; found[0] == null && (next = shadowOf(APP).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper, service starts (each on this thread, as the service's worker would) and enqueued work until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) throws Exception {
        // At most 500 rounds with a 20 ms sleep each, about 10 s; the condition is tested before
        // every round, so one already true returns at once.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JobWork.run();
            for (Intent started; (started = shadowOf(APP).getNextStartedService()) != null; ) {
                // Only DeviceSettingsService starts are run; any other started service is taken
                // from the queue and dropped.
                if (DeviceSettingsService.class.getName().equals(started.getComponent().getClassName())) {
                    DeviceSettingsService service = Robolectric.buildService(DeviceSettingsService.class, started).create().get();
                    Method handle = BaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    // The service's work runs here, synchronously; anything it throws reaches the
                    // caller wrapped in InvocationTargetException.
                    handle.invoke(service, started);
                }
            }
            Thread.sleep(20);
        }
        // Fails with the device's recorded requests in the message when the condition never held.
        assertTrue("device calls: " + TestApp.DEVICE.requests(), condition.getAsBoolean());
    }
}
