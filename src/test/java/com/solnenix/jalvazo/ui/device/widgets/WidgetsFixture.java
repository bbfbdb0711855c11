/*
 * Builds the shared state for the widgets tests and drives the screen as a user would. device
 * resets TestApp.DEVICE to two apps with one widget each and no schedule entries. It then
 * registers the account and device with TestApp.CLOUD, stores both through the app's content
 * provider and makes the account active. open starts DeviceWidgetsActivity for the returned id,
 * and drag performs a long-press and drop with real touch events. until runs the main looper,
 * JobWork and WidgetManagerService starts until a condition holds, so device must run before open
 * and open before drag.
 */
package com.solnenix.jalvazo.ui.device.widgets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.provider.ProviderContract;
import settings.AppSettings;
import stubs.cloud.CloudStandIn;
import stubs.device.DeviceWidgetsRoutes;

/**
 * Signs in an account owning the stand-in device (stored as the device list stores a device seen online) whose
 * apps are a clock and a weather app with one widget each, and runs the app's services in tests.
 */
public final class WidgetsFixture {

    /**
     * The Robolectric application, used by every helper and imported statically by the tests.
     */
    public static final Application APP = RuntimeEnvironment.getApplication();

    private WidgetsFixture() {
    }

    /** The local id of the signed-in account's device. */
    public static long device(String email, String mode) throws Exception {
        // The rebuild holds the same lock that the tests' readers take, so a reader never sees the
        // apps half cleared.
        synchronized (TestApp.DEVICE) {
            TestApp.DEVICE.apps.clear();
            TestApp.DEVICE.addApp("com.jalvazo.clock", "Clock", "w-clock").addProperty("icon", "https://127.0.0.1/apps/clock.png");
            TestApp.DEVICE.addApp("com.test.weather", "Weather", "w-weather").addProperty("icon", "https://127.0.0.1/apps/weather.png");
            while (DeviceWidgetsRoutes.entries(TestApp.DEVICE).size() > 0) DeviceWidgetsRoutes.entries(TestApp.DEVICE).remove(0);
        }
        // The cloud account is made first because its apiKey and userId are what the local account
        // row stores below.
        CloudStandIn.Account account = TestApp.CLOUD.addAccount(email, "secret12", "Ann");
        TestApp.CLOUD.addDevice(email, email + "-d", "Kitchen", TestApp.DEVICE.host());
        // The same remote id goes to the cloud device, to the device itself and to the stored
        // device row, which ties the three together.
        TestApp.DEVICE.remoteId = email + "-d";
        ContentValues values = new ContentValues();
        values.put("account_login", email);
        values.put("account_api_key", account.apiKey);
        values.put("account_remote_id", account.userId);
        // The provider returns the new row's Uri, and its trailing id becomes the active account.
        Uri uri = APP.getContentResolver().insert(ProviderContract.Accounts.CONTENT_URI, values);
        AppSettings.getInstance(APP).setAccountId(ContentUris.parseId(uri));
        // The device as the device list stores it once it has seen it online.
        ContentValues d = new ContentValues();
        d.put("device_sn", "SN" + email);
        d.put("device_remote_id", email + "-d");
        d.put("device_name", "Kitchen");
        d.put("device_host", TestApp.DEVICE.host());
        d.put("device_firmware_version", "2.3.0");
        d.put("device_mode", mode);
        // The same mode is written into the device's info section, so the device and the stored
        // row agree.
        TestApp.DEVICE.section("info").addProperty("mode", mode);
        d.put("device_is_online", 1);
        long id = ContentUris.parseId(APP.getContentResolver().insert(ProviderContract.Devices.CONTENT_URI, d));
        // A sticky broadcast is also delivered to receivers that register after it was sent.
        APP.sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        return id;
    }

    /** Opens the device's widgets screen as DeviceWidgetsActivity.start does and waits for its two widgets. */
    public static DeviceWidgetsActivity open(long deviceId) throws Exception {
        // The extras carry the id returned by device and the name shown for it, with their keys
        // written out as strings.
        Intent intent = new Intent(APP, DeviceWidgetsActivity.class)
                .putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId)
                .putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_NAME", "Kitchen");
        // setup takes the activity through create, start and resume, but the grid's adapter may
        // still be loading afterwards.
        DeviceWidgetsActivity screen = Robolectric.buildActivity(DeviceWidgetsActivity.class, intent).setup().get();
        // Both widgets and the trailing slot that leads to the store.
        until(() -> grid(screen) != null && grid(screen).getAdapter() != null && grid(screen).getChildCount() == 3);
        return screen;
    }

    public static GridView grid(Activity screen) {
        return screen.findViewById(R.id.apps_grid);
    }

    /**
     * Sends one touch of the given action at the centre of target, in screen coordinates, through
     * the decor view. It then advances the looper 500 ms so delayed callbacks run.
     */
    private static void touch(Activity screen, int action, View target) {
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // For a target at (100, 40) that is 80 wide and 60 high, the event lands at (140, 70).
        MotionEvent ev = MotionEvent.obtain(now, now, action, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f, 0);
        screen.getWindow().getDecorView().dispatchTouchEvent(ev);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Long-presses the widget at position from, as the user does, drags it over target and lets it go. */
    public static void drag(Activity screen, int from, View target) {
        GridView grid = grid(screen);
        View cell = grid.getChildAt(from);
        touch(screen, MotionEvent.ACTION_DOWN, cell);
        // The long-click listener is called directly after ACTION_DOWN, so the press has already
        // begun at the cell when the drag starts.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, from, grid.getItemIdAtPosition(from));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // MOVE followed by UP at the target's centre, each with 500 ms of looper time, drops the
        // widget on the target.
        touch(screen, MotionEvent.ACTION_MOVE, target);
        touch(screen, MotionEvent.ACTION_UP, target);
    }

    /** Runs the main looper, started services and enqueued work until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) throws Exception {
        // There are at most 500 rounds with about 20 ms of sleep each. The condition is checked
        // before every round, so the method returns at once if it already holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Work queued through the JobWork shadow advances in step with the looper.
            JobWork.run();
            // Robolectric only records started services. Each recorded start is taken off the
            // queue, and only classes whose name begins with WidgetManagerService are created and
            // given one command. The others are dropped.
            for (Intent started; (started = shadowOf(APP).getNextStartedService()) != null; ) {
                Class<?> cls = Class.forName(started.getComponent().getClassName());
                if (cls.getName().startsWith("com.solnenix.jalvazo.services.WidgetManagerService")) {
                    // The start command carries no flags and start id 1.
                    Robolectric.buildService(cls.asSubclass(Service.class), started).create().startCommand(0, 1);
                }
            }
            Thread.sleep(20);
        }
        // The final check follows the last round. If it fails, the message lists the device's
        // recorded requests.
        assertTrue("device calls: " + TestApp.DEVICE.requests(), condition.getAsBoolean());
    }
}
