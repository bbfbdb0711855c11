/*
 * Hosts ScheduleFragment inside ScheduleHostActivity as the schedule list screen. start stores the
 * entry list in the shared static ScheduleHostActivity.scheduleEntries and also passes it, with
 * the device id, in the intent. Fragment arguments come from BaseScheduleFragment.newArguments,
 * and pressing back logs a done event.
 */
package com.solnenix.jalvazo.ui.device.widgets.schedule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

import java.util.ArrayList;

/**
 * activity hosting the schedule list
 */
public class ScheduleActivity extends ScheduleHostActivity {

    public static void start(Context context, long deviceId, ArrayList entries) {
        // Replaces any list stored by an earlier start call of either host activity.
        ScheduleHostActivity.scheduleEntries = entries;

        final Intent intent = new Intent(context, ScheduleActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        intent.putParcelableArrayListExtra("com.solnenix.jalvaZo.ScheduleActivity.extra.EXTRA_ENTRIES_INFO", entries);
        context.startActivity(intent);
    }

    @Override
    public String getGAScreenName() {
        return "Schedule";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The category is written as a literal here, and it matches the value getGAScreenName
        // returns.
        AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(this), "Schedule", "Done Tapped");
    }

    @Override
    protected Class getFragmentClass() {
        return ScheduleFragment.class;
    }


    @Override
    protected Bundle createFragmentArgs(AccountVO account, DeviceVO device, ArrayList entries) {
        return BaseScheduleFragment.newArguments(account, device, entries);
    }
}
