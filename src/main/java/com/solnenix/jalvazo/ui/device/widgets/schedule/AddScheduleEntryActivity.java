/*
 * Opens the screen for creating a single schedule entry, which hosts AddScheduleEntryFragment
 * through ScheduleHostActivity. The static start stores the entry list in the shared static
 * ScheduleHostActivity.scheduleEntries. It also puts that list into the launching intent, along
 * with the device id, the new entry, the selected day and today's entry time. createFragmentArgs
 * builds the fragment's arguments with BaseScheduleFragment.newArguments, and leaving with back
 * logs a cancel event.
 */
package com.solnenix.jalvazo.ui.device.widgets.schedule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.schedule.ScheduleEntryEditable;

import java.util.ArrayList;

public class AddScheduleEntryActivity extends ScheduleHostActivity {

    @Override
    public String getGAScreenName() {
        // Also used as the event category in onBackPressed, so changing it renames the screen in
        // analytics.
        return "New Schedule Entry";
    }

    /**
     * launches {@link AddScheduleEntryActivity} to create a new schedule entry
     */
    public static void start(Context context,
                             long deviceId,
                             ArrayList entries,
                             int selectedDayIndex,
                             String todayEntryTime,
                             ScheduleEntryEditable newEntry) {

        // The list goes into a static field before the activity starts, so every host activity
        // instance shares it and a later start call replaces it.
        ScheduleHostActivity.scheduleEntries = entries;

        final Intent intent = new Intent(context, AddScheduleEntryActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        intent.putExtra("com.jalvazo.AddScheduleEntryActivity.EXTRA_SCHEDULE_ENTRY", newEntry);
        intent.putExtra("com.jalvaZo.AddActivationActivity.EXTRA_CURRENT_SELECTED_DAY", selectedDayIndex);
        intent.putExtra("com.jalvazo.AddScheduleEntryActivity.EXTRA_LAST_TODAY_ENTRY_TIME ", todayEntryTime);
        // Same key string that ScheduleActivity.start uses for the entry list.
        intent.putParcelableArrayListExtra("com.solnenix.jalvaZo.ScheduleActivity.extra.EXTRA_ENTRIES_INFO", entries);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The event is sent only after the default back handling has run.
        AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(this), this.getGAScreenName(), "Cancel Tapped");
    }

    @Override
    protected Bundle createFragmentArgs(AccountVO account, DeviceVO device, ArrayList entries) {
        // readArguments requires account, device and entries to be non-null and throws otherwise.
        return BaseScheduleFragment.newArguments(account, device, entries);
    }

    @Override
    protected Class getFragmentClass() {
        return AddScheduleEntryFragment.class;
    }
}
