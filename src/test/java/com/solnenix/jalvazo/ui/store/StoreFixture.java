/*
 * Prepares what the store screens need and offers helpers to open and inspect them. The
 * constructor seeds an account and an online device both in TestApp.CLOUD and through the app's
 * content provider, makes the new account row current in AppSettings and sends the sticky
 * connectivity broadcast. Its deviceId is later passed to the screens as an extra. openCategory
 * and openDetails start screens with the intents the app itself would build, and titles reads the
 * apps a list fragment shows. await pumps the main looper until a condition holds, and every
 * helper relies on it because the lists fill only after looper work runs.
 */
package com.solnenix.jalvazo.ui.store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.TestApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.provider.ProviderContract;
import settings.AppSettings;
import stubs.cloud.CloudStandIn;

/**
 * What the store screens need before they open: a signed-in account (cloud and local row), an
 * online device of it at the device stand-in, and the network up (the system's sticky
 * connectivity broadcast). Catalogue data goes to TestApp.CLOUD per test.
 */
public final class StoreFixture {
    public final String email;
    public final CloudStandIn.Account account;
    public final long deviceId;

    public StoreFixture(String email) {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        this.email = email;
        account = TestApp.CLOUD.addAccount(email, "secret1", "Store User");
        ContentValues a = new ContentValues();
        a.put("account_login", email);
        a.put("account_name", account.name);
        a.put("account_api_key", account.apiKey);
        a.put("account_remote_id", account.userId);
        // The id at the end of the inserted row's URI becomes the current account id in
        // AppSettings.
        AppSettings.getInstance(app).setAccountId(ContentUris.parseId(cr.insert(ProviderContract.Accounts.CONTENT_URI, a)));
        String remoteId = "d-" + email;
        TestApp.CLOUD.addDevice(email, remoteId, "Desk", TestApp.DEVICE.host());
        ContentValues d = new ContentValues();
        d.put("device_sn", "SN" + remoteId);
        d.put("device_remote_id", remoteId);
        d.put("device_name", "Desk");
        d.put("device_host", TestApp.DEVICE.host());
        d.put("device_firmware_version", "2.3.0");
        d.put("device_is_online", 1);
        deviceId = ContentUris.parseId(cr.insert(ProviderContract.Devices.CONTENT_URI, d));
        // The broadcast is sticky, so receivers registered later, when the screens start, still
        // receive it.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Opens a category's apps list as the categories page does (without a vendor), once its first page is shown. */
    public static StoreAppsListActivity openCategory(long deviceId, long categoryId, String name) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, StoreAppsListActivity.class)   // the extras StoreAppsListActivity.start puts
                .putExtra("extras.CATEGORY_ID", categoryId)
                .putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId)
                .putExtra("extras.EXTRA_CATEGORY_NAME", name);
        StoreAppsListActivity activity = Robolectric.buildActivity(StoreAppsListActivity.class, intent).setup().get();
        // Returns only once the first page shows at least one app, so a category with no apps
        // times out here.
        await("apps of " + name, () -> !titles(activity, "TAG_CONTENT").isEmpty());
        return activity;
    }

    /** Taps the list's row of this title and opens the details screen it starts. */
    public static StoreAppDetailsActivity openDetails(StoreAppsListActivity activity, String title) {
        ListView list = list(activity, "TAG_CONTENT");
        // The title must be listed; for a title that is not listed, indexOf gives -1.
        int row = titles(activity, "TAG_CONTENT").indexOf(title);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Robolectric only records the intent the click starts, so the details screen is built
        // from that recorded intent by hand.
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        StoreAppDetailsActivity screen = Robolectric.buildActivity(StoreAppDetailsActivity.class, details).setup().get();
        // The details screen is taken as ready once its title equals the tapped title.
        await("details of " + title, () -> screen.getTitle() != null && title.contentEquals(screen.getTitle()));
        return screen;
    }

    /** Titles the apps list fragment under this tag shows. */
    public static List<String> titles(BaseStoreActivity activity, String tag) {
        List<String> titles = new ArrayList<>();
        ListView list = list(activity, tag);
        // A missing fragment, view or adapter yields an empty list rather than an error, which
        // lets await poll before the list exists.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not StoreAppDisplayable are skipped.
            if (item instanceof StoreAppDisplayable) titles.add(((StoreAppDisplayable) item).getApp().getTitle());
        }
        return titles;
    }

    private static ListView list(BaseStoreActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has this tag or its view is not created yet.
        return f == null || f.getView() == null ? null : f.getView().findViewById(android.R.id.list);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(String what, BooleanSupplier condition) {
        // The 10-second deadline is wall-clock time. Each turn idles the main looper once, then
        // sleeps 20 ms so that work on other threads can progress.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idling, so a condition that already holds returns
            // after a single idle.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Throws AssertionError, naming what was awaited.
        fail("timed out waiting for " + what);
    }
}
