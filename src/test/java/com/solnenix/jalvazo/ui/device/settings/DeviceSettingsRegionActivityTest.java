/*
 * Drives the region screen through the settings list. A device is listed, its locale is set to
 * en_US, and the test waits until the settings screen's region entry shows United States. Clicking
 * that entry starts the region activity, which is built from the intent the app started. The test
 * reads the list's rows through their bound view holders and clicks one. It then waits for the new
 * locale on TestApp.DEVICE and for the screen to finish with the chosen region as its result.
 */
package com.solnenix.jalvazo.ui.device.settings;

import static com.solnenix.jalvazo.ui.device.settings.DeviceSettingsDisplayActivityTest.find;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.APP;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.device;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.open;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.model.device.DeviceRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The device's region, opened from its settings: the device's regions listed with its own first, another one set on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DeviceSettingsRegionActivityTest {

    /**
     * Returns null while the row at that adapter position has no bound view holder, so callers can
     * poll until the row has been laid out; a bound row's item view is read as a TextView.
     */
    private static String row(RecyclerView list, int at) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(at);
        return holder == null ? null : String.valueOf(((TextView) holder.itemView).getText());
    }

    @Test
    public void listsTheDevicesRegionsAndSetsOne() throws Exception {
        long id = device("region@example.com");
        // Set before the settings screen opens, so the region summary it loads reads as United
        // States.
        TestApp.DEVICE.section("info").addProperty("locale", "en_US");
        DeviceSettingsActivity settings = open(DeviceSettingsActivity.class, id, null);
        until(() -> find(settings, R.string.REGION_KEY) != null && "United States".equals(String.valueOf(find(settings, R.string.REGION_KEY).getSummary())));
        Preference region = find(settings, R.string.REGION_KEY);
        region.getOnPreferenceClickListener().onPreferenceClick(region);
        DeviceSettingsRegionActivity screen = Robolectric.buildActivity(DeviceSettingsRegionActivity.class, shadowOf(APP).getNextStartedActivity()).setup().get();
        // A one-element array, so the lambda below can keep the view it finds.
        RecyclerView[] list = new RecyclerView[1];
        // Waiting for row 4 means all five expected rows are bound, so rows 1 and 3 can be read
        // directly afterwards.
        until(() -> (list[0] = screen.findViewById(R.id.region_list_view)) != null && row(list[0], 4) != null);
        assertEquals(5, list[0].getAdapter().getItemCount());
        assertEquals("United States", row(list[0], 1));
        assertEquals("United Kingdom", row(list[0], 3));

        list[0].findViewHolderForAdapterPosition(3).itemView.performClick();
        // Both must hold: en_GB written to the device, and the screen finishing after setting its
        // result.
        until(() -> "en_GB".equals(TestApp.DEVICE.section("info").get("locale").getAsString()) && screen.isFinishing());
        assertEquals("GB", ((DeviceRegion) shadowOf(screen).getResultIntent().getParcelableExtra("EXTRA_REGION")).getCode());
        // TestApp.DEVICE is shared by the tests, so its locale goes back to en_US for the next
        // one.
        TestApp.DEVICE.section("info").addProperty("locale", "en_US");
    }
}
