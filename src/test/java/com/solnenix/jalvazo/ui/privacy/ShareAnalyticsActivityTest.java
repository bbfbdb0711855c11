package com.solnenix.jalvazo.ui.privacy;

import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.device;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.started;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.until;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.google.gson.JsonObject;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;


/** A device whose statistics agreement is new, tapped in the list: the user agrees to sharing statistics, then crash reports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class ShareAnalyticsActivityTest {

    @Test
    public void agreeingOnBothScreensConfirmsTheAgreementsOnTheDevice() throws Exception {
        long id = device("share@example.com");
        JsonObject privacy = TestApp.DEVICE.section("privacy");
        privacy.getAsJsonObject("stats_agreement").addProperty("current_version", 2);
        try {
            ListView list = Robolectric.buildActivity(DeviceListActivity.class).setup().get().findViewById(android.R.id.list);
            until(() -> list.getCount() == 1);
            // The click uses the row's id as the item id; no view is needed, so null is passed.
            list.performItemClick(null, 0, id);
            ShareAnalyticsActivity analytics = Robolectric.buildActivity(ShareAnalyticsActivity.class, started(ShareAnalyticsActivity.class)).setup().get();
            analytics.findViewById(R.id.button_agree).performClick();
            ShareCrashesActivity crashes = Robolectric.buildActivity(ShareCrashesActivity.class, started(ShareCrashesActivity.class)).setup().get();
            // The screen sends the choices once it has loaded its device.
            until(() -> ReflectionHelpers.callInstanceMethod(crashes, "getDevice") != null && crashes.getAccountVO() != null);
            crashes.findViewById(R.id.button_agree).performClick();
            // confirmed_version reaching 2 matches the current_version raised above.
            until(() -> privacy.getAsJsonObject("stats_agreement").get("confirmed_version").getAsInt() == 2);
            assertEquals(true, privacy.get("allow_send_stats").getAsBoolean());
            assertEquals(true, privacy.get("auto_send_crash").getAsBoolean());
        } finally {
            // Runs even when an assertion fails, so version 2 is never left behind for other
            // tests.
            privacy.getAsJsonObject("stats_agreement").addProperty("current_version", 1);
            privacy.getAsJsonObject("stats_agreement").addProperty("confirmed_version", 1);
        }
    }
}
