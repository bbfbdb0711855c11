/*
 * Exercises DeviceListActivity against TestApp.CLOUD and TestApp.DEVICE. open seeds an account
 * with two devices, inserts the account row through the app's content provider, saves its id in
 * AppSettings, starts the screen and waits for both rows. Tests read rows as Cursor items and
 * drive the contextual action mode through pick, which reads ListView's private action-mode fields
 * by reflection. The field list is set by open, or by the tap test itself, and read by row, so row
 * works only after one of them. Asynchronous work is awaited with WidgetsFixture.until.
 */
package com.solnenix.jalvazo.ui.device.list;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.JalvaZoSmileInfoActivity;
import com.solnenix.jalvazo.ui.LauncherActivity;
import com.solnenix.jalvazo.ui.NavigationDrawerFragment;
import com.solnenix.jalvazo.ui.device.get.GetJalvaZoActivity;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;
import com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture;
import com.solnenix.jalvazo.ui.help.UserGuideActivity;
import com.solnenix.jalvazo.ui.profile.ProfileFixture;
import com.solnenix.jalvazo.ui.profile.troubleshooting.TroubleShootingActivityTest;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.provider.ProviderContract;
import settings.AppSettings;
import stubs.cloud.CloudStandIn;

/** The device list after log-in: the account's devices from the cloud, their online state, a tap to a device's widgets, rename and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DeviceListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen's device list, shared between open, the tests and row; it is null until a test
     * sets it.
     */
    private ListView list;

    /** Signs in an account owning a device at the device stand-in and one nobody answers for, and opens the list. */
    private DeviceListActivity open(String email) throws Exception {
        CloudStandIn.Account account = TestApp.CLOUD.addAccount(email, "secret12", "Ann");
        account.subscriptionsAnswered = true; // a returning user, asked the news question before
        // The part of the email before '@' prefixes both device ids, so each test's devices
        // differ; tests look them up as that prefix plus -on or -off, as rename and delete do.
        String id = email.substring(0, email.indexOf('@'));
        TestApp.CLOUD.addDevice(email, id + "-on", "Kitchen", TestApp.DEVICE.host());
        TestApp.CLOUD.addDevice(email, id + "-off", "Office", "127.255.255.254");
        // Giving TestApp.DEVICE the first device's remote id lets it answer as that device, while
        // the second device's host answers nothing.
        TestApp.DEVICE.remoteId = id + "-on";
        // The account row is inserted directly with the cloud account's API key and user id, so no
        // log-in screen runs; the id parsed from the returned URI becomes the current account.
        ContentValues values = new ContentValues();
        values.put("account_login", email);
        values.put("account_api_key", account.apiKey);
        values.put("account_remote_id", account.userId);
        Uri uri = app.getContentResolver().insert(ProviderContract.Accounts.CONTENT_URI, values);
        AppSettings.getInstance(app).setAccountId(ContentUris.parseId(uri));
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list = activity.findViewById(android.R.id.list);
        // Both devices must arrive from the cloud before the list is used.
        until(() -> list.getCount() == 2);
        return activity;
    }

    /**
     * Returns the Cursor for that row; the tests read column 1 as the name and column 3 as the
     * online flag.
     */
    private Cursor row(int position) {
        return (Cursor) list.getItemAtPosition(position);
    }

    /** Checks the row and picks the action-mode item, as a long press and a tap on the item would. */
    private DialogFragment pick(DeviceListActivity activity, int position, int item) {
        // Checking a row in the list's modal choice mode starts the action mode; ListView keeps
        // the mode and its callback in private fields, so they are read by reflection and the menu
        // item is clicked through the callback.
        list.setItemChecked(position, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(item));
        // Idling the main looper lets the dialog fragment commit before it is looked up by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DeviceListFragment");
    }

    @Test
    public void listsTheAccountsDevicesOnlineOnesFirst() throws Exception {
        open("list@example.com");
        // Column 3 is 1 for the reachable device and 0 for the other; the last check reads the
        // drawn row view, so the name must also be bound into R.id.title.
        assertEquals("Kitchen", row(0).getString(1));
        assertEquals(1, row(0).getInt(3));
        assertEquals("Office", row(1).getString(1));
        assertEquals(0, row(1).getInt(3));
        assertEquals("Kitchen", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tapOnAnOnlineDeviceFromTheStartOpensItsWidgets() throws Exception {
        // Seeds through WidgetsFixture, which leaves one device, and opens the list with the
        // intent the launcher started, as a user coming from the start would.
        WidgetsFixture.device("tap@example.com", "manual");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        list = activity.findViewById(android.R.id.list);
        // Waits for a drawn child too, since performItemClick is given the row's view.
        until(() -> list.getCount() == 1 && list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // A one-slot array lets the lambda keep the intent it popped; each poll pops at most one
        // start and stops once the widgets screen's intent is found, skipping any other starts.
        Intent[] started = new Intent[1];
        until(() -> is(DeviceWidgetsActivity.class, started[0]) || is(DeviceWidgetsActivity.class, started[0] = shadowOf(app).getNextStartedActivity()));
        DeviceWidgetsActivity widgets = Robolectric.buildActivity(DeviceWidgetsActivity.class, started[0]).setup().get();
        // The widgets screen is ready when its grid shows three cells for the fixture's device.
        until(() -> WidgetsFixture.grid(widgets) != null && WidgetsFixture.grid(widgets).getChildCount() == 3);
    }

    @Test
    public void renamesADeviceButRefusesAnEmptyName() throws Exception {
        DeviceListActivity activity = open("rename@example.com");
        // Position 0 is the online Kitchen device, id rename-on; the dialog's name field is
        // android.R.id.text1.
        AlertDialog dialog = (AlertDialog) pick(activity, 0, R.id.menu_rename_device).getDialog();
        TextView name = dialog.findViewById(android.R.id.text1);
        name.setText("");
        // An empty name must leave the confirm button disabled.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("Living room");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new name must show in the list and be held by the cloud under the device's id.
        until(() -> "Living room".equals(row(0).getString(1)));
        assertEquals("Living room", TestApp.CLOUD.device("rename-on").name);
    }

    @Test
    public void deletesADeviceOnceConfirmed() throws Exception {
        DeviceListActivity activity = open("delete@example.com");
        // Position 1 is the offline Office device, id delete-off; the confirm button stays
        // disabled until the field holds the app's confirm word.
        AlertDialog dialog = (AlertDialog) pick(activity, 1, R.id.menu_remove_device).getDialog();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((TextView) dialog.findViewById(android.R.id.text1)).setText(activity.getString(R.string.delete_devices_confirm_word));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once deleted, only Kitchen remains and the cloud no longer knows the device.
        until(() -> list.getCount() == 1);
        assertEquals("Kitchen", row(0).getString(1));
        assertNull(TestApp.CLOUD.device("delete-off"));
    }

    /** Taps the drawer's entry with the id. */
    private static void tapDrawer(DeviceListActivity activity, long id) {
        // Walks every drawer entry and clicks those whose adapter id matches, passing a row view
        // built from the adapter rather than a drawn child.
        ListView drawer = ((NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).getListView();
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemIdAtPosition(i) == id) drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, id);
        }
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        DeviceListActivity activity = open("drawer@example.com");
        for (Class<?> screen : new Class<?>[]{GetJalvaZoActivity.class, UserGuideActivity.class, JalvaZoSmileInfoActivity.class}) {
            // Drawer id -4 must open GetJalvaZoActivity, -5 UserGuideActivity and -8
            // JalvaZoSmileInfoActivity, as the assertion below checks.
            tapDrawer(activity, screen == GetJalvaZoActivity.class ? -4L : screen == UserGuideActivity.class ? -5L : -8L);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screen.getName(), started.getComponent().getClassName());
            // Each screen is built from its started intent and must not finish itself at once.
            android.app.Activity shown = Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), started).setup().get();
            assertFalse(shown.isFinishing());
            // Get a device shows a page the app ships.
            if (shown instanceof GetJalvaZoActivity) app.getAssets().open(shadowOf((WebView) shown.findViewById(R.id.web_view)).getLastLoadedUrl().replace("file:///android_asset/", "")).close();
        }
    }

    @Test
    public void supportMailsTheChosenDevicesLog() throws Exception {
        // Drawer id -7 leads to sending logs, and the attached log is read back through
        // TroubleShootingActivityTest's helpers.
        tapDrawer(open("support@example.com"), -7L);
        // The online device (Kitchen, at the device stand-in) is the first topic.
        String log = TroubleShootingActivityTest.attachedLog(TroubleShootingActivityTest.sendLogs());
        // Passing the log as the message shows its full text when either expected string is
        // missing.
        assertTrue(log, log.contains("SA000000000001") && log.contains("GET /api/v1/log"));
    }

    /**
     * True only for an intent whose component names the class; a null intent, as an empty start
     * record gives, is false, so polls may call it before anything has started.
     */
    private static boolean is(Class<?> screen, Intent started) {
        return started != null && started.getComponent() != null
                && screen.getName().equals(started.getComponent().getClassName());
    }

    @Test
    public void newAccountIsAskedTheNewsQuestionAndTheAnswerHeldByTheCloud() throws Exception {
        // Unlike open, the account has not answered the news question, so the list is expected to
        // start NewAndPromotionsActivity.
        CloudStandIn.Account account = ProfileFixture.signIn("news@example.com");
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        Intent[] asked = new Intent[1];
        until(() -> is(NewAndPromotionsActivity.class, asked[0]) || is(NewAndPromotionsActivity.class, asked[0] = shadowOf(app).getNextStartedActivity()));
        NewAndPromotionsActivity news = Robolectric.buildActivity(NewAndPromotionsActivity.class, asked[0]).setup().get();
        news.findViewById(R.id.allow_button).performClick();
        // Allowing must set both the news and promotions flags on the cloud account and close the
        // screen.
        until(() -> account.news && account.promotions && news.isFinishing());
    }
}
