package com.solnenix.jalvazo.ui.device.widgets.schedule;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.APP;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.device;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.drag;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.open;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.DeviceWidgetsRoutes;

/** A schedule entry made from a widget dropped on the clock, for chosen week days. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class AddScheduleEntryActivityTest {

    /**
     * The intent exactly as started from the widgets screen, kept so the restore test can rebuild
     * the screen from its first intent.
     */
    private Intent entryIntent;
    /**
     * The controller of the first entry screen, used to save its instance state.
     */
    private ActivityController<AddScheduleEntryActivity> entryScreen;

    /** The intent as the system delivers it: through a parcel, so the screen's entry is its own copy. */
    private static Intent delivered(Intent sent) {
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Writing leaves the parcel positioned at its end, so it is rewound before the intent is
        // read back.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /** In schedule mode, drops the clock widget on the clock area: the new entry's screen opens. */
    private AddScheduleEntryActivity newEntry(String email) throws Exception {
        DeviceWidgetsActivity widgets = open(device(email, "schedule"));
        drag(widgets, 0, widgets.findViewById(R.id.widgets_clock_area));
        Intent next = shadowOf(APP).getNextStartedActivity();
        // Dropping on the clock area must start the entry screen, checked by class name before it
        // is built.
        assertEquals(AddScheduleEntryActivity.class.getName(), next.getComponent().getClassName());
        entryIntent = next;
        entryScreen = Robolectric.buildActivity(AddScheduleEntryActivity.class, delivered(next)).setup();
        AddScheduleEntryActivity screen = entryScreen.get();
        // The label is filled in after setup, so the test polls until it names the dropped widget,
        // Clock.
        until(() -> screen.findViewById(R.id.text_app_name) != null
                && "Clock".equals(((TextView) screen.findViewById(R.id.text_app_name)).getText().toString()));
        return screen;
    }

    /** Taps the row that opens a dialog and returns the dialog once shown. */
    private static AlertDialog dialog(Activity screen, int row) throws Exception {
        screen.findViewById(row).performClick();
        // The dialog opens after the click is handled, so the test waits until the latest dialog
        // is a showing AlertDialog.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the repeat dialog, taps the days at the given positions and taps Done. */
    private static void tapDays(Activity screen, int... positions) throws Exception {
        AlertDialog dialog = dialog(screen, R.id.week_days);
        ListView days = dialog.getListView();
        // Each tap toggles the day at that position, passing the row view and using the position
        // as its id.
        for (int position : positions) days.performItemClick(days.getChildAt(position), position, position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for Done to close the dialog, so the label read next reflects the confirmed days.
        until(() -> !dialog.isShowing());
    }

    private static String days(Activity screen) {
        return ((TextView) screen.findViewById(R.id.text_week_days)).getText().toString();
    }

    @Test
    public void scheduleOpensFromTheWidgetsScreensMenu() throws Exception {
        DeviceWidgetsActivity widgets = open(device("schedule-menu@example.com", "schedule"));
        ((androidx.appcompat.widget.Toolbar) widgets.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_device_schedule, 0);
        assertEquals(ScheduleActivity.class.getName(), shadowOf(APP).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void entryIsAddedForChosenDaysAndShownInTheSchedule() throws Exception {
        AddScheduleEntryActivity screen = newEntry("schedule@example.com");
        // "Select app" lists the device's widgets; Weather (the second) is tapped.
        AlertDialog apps = dialog(screen, R.id.select_app);
        ListView rows = apps.findViewById(R.id.list_view);
        // Row 1 is Weather, and OK makes it the entry's widget in place of Clock.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        apps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "Weather".equals(((TextView) screen.findViewById(R.id.text_app_name)).getText().toString()));
        // All days are chosen at first; Monday (1) and Wednesday (3) stay.
        tapDays(screen, 0, 2, 4, 5, 6);
        // The label joins short day names with ", " in week order.
        assertEquals("Mon, Wed", days(screen));
        shadowOf(screen).clickMenuItem(R.id.action_add);
        until(() -> DeviceWidgetsRoutes.entries(TestApp.DEVICE).size() == 1);
        JsonObject entry = DeviceWidgetsRoutes.entries(TestApp.DEVICE).get(0).getAsJsonObject();
        assertEquals("w-weather", entry.get("widget_id").getAsString());
        // Days are sent as a JSON array of the same day numbers the list positions use, so Monday
        // and Wednesday become [1,3].
        assertEquals("[1,3]", entry.get("days").toString());

        // Done, the screen goes up to the schedule, which shows the entry on Monday's page.
        Intent up = shadowOf(APP).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), up.getComponent().getClassName());
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, up).setup().get();
        androidx.viewpager.widget.ViewPager pager = schedule.findViewById(R.id.view_pager);
        until(() -> pager != null && pager.getAdapter() != null);
        // Page 1 is the Monday page, matching the day numbering above.
        pager.setCurrentItem(1);
        // Any attached page whose entry list holds exactly one row ends the wait. Pages whose view
        // is not yet created are skipped.
        until(() -> {
            for (androidx.fragment.app.Fragment page : schedule.getSupportFragmentManager().getFragments()) {
                ListView list = page.getView() == null ? null : page.getView().findViewById(R.id.list_entries);
                if (list != null && list.getCount() == 1) return true;
            }
            return false;
        });
    }

    @Test
    public void noDaysIsRefused() throws Exception {
        AddScheduleEntryActivity screen = newEntry("noday@example.com");
        String all = days(screen);
        // Unticking all seven would leave no day, and the label keeps the value read before the
        // dialog, so the empty choice is not applied.
        tapDays(screen, 0, 1, 2, 3, 4, 5, 6);
        assertEquals(all, days(screen));
    }

    @Test
    public void chosenDaysStayWhenTheScreenIsRestored() throws Exception {
        // Unticking positions 0, 2, 4, 5 and 6 leaves Monday and Wednesday, as in the adding test.
        tapDays(newEntry("restore@example.com"), 0, 2, 4, 5, 6);
        // The system restores the screen from its saved state and its first intent.
        Bundle saved = new Bundle();
        entryScreen.saveInstanceState(saved);
        // Built from a parceled copy of the first intent plus the saved bundle. The days must come
        // from the saved state, since the screen first showed every day.
        AddScheduleEntryActivity again = Robolectric.buildActivity(AddScheduleEntryActivity.class, delivered(entryIntent))
                .setup(saved).get();
        until(() -> again.findViewById(R.id.text_week_days) != null);
        assertEquals("Mon, Wed", days(again));
    }
}
