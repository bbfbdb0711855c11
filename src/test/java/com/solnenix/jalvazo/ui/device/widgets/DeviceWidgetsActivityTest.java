package com.solnenix.jalvazo.ui.device.widgets;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.APP;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.device;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.drag;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.grid;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.open;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.DeviceStandIn;

/** The device's widgets: reordered, duplicated and deleted by dragging them on the grid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DeviceWidgetsActivityTest {

    /**
     * Returns the widget's stored "index", or -1 once its uuid is gone from the app's widgets, so
     * a deletion can be asserted.
     */
    private static int index(String pkg, String uuid) {
        synchronized (TestApp.DEVICE) {
            JsonObject w = TestApp.DEVICE.apps.get(pkg).getAsJsonObject("widgets").getAsJsonObject(uuid);
            return w == null ? -1 : w.get("index").getAsInt();
        }
    }

    /**
     * Counts the widget entries under the package, so each duplication adds one and each deletion
     * removes one.
     */
    private static int widgets(String pkg) {
        synchronized (TestApp.DEVICE) {
            return TestApp.DEVICE.apps.get(pkg).getAsJsonObject("widgets").size();
        }
    }

    /** Set while the device refuses its audio info. */
    private static volatile boolean audioRefused;

    @Test
    public void refusedAudioInfoIsShownAsAnError() throws Exception {
        TestApp.DEVICE.route("GET", "/api/v1/audio/?", r -> {
            if (audioRefused) throw DeviceStandIn.reply(500, DeviceStandIn.error("Audio unavailable"));
            synchronized (TestApp.DEVICE) {
                return TestApp.DEVICE.section("audio");
            }
        });
        audioRefused = true;
        try {
            open(device("audio@example.com", "manual"));
            until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(APP.getString(R.string.Alert_Error),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        } finally {
            // The flag is cleared even when the test fails, so later requests to the route get the
            // normal audio section.
            audioRefused = false;
        }
    }

    @Test
    public void widgetsAreReorderedDuplicatedAndDeleted() throws Exception {
        DeviceWidgetsActivity screen = open(device("widgets@example.com", "manual"));

        // Widget 0 is dropped on grid child 1, which swaps the two widgets: weather takes index 0
        // and clock takes index 1.
        drag(screen, 0, grid(screen).getChildAt(1));
        until(() -> index("com.test.weather", "w-weather") == 0 && index("com.jalvazo.clock", "w-clock") == 1);

        drag(screen, 0, screen.findViewById(R.id.widgets_duplicate_area));
        // The grid gains one child, from 3 to 4, and the app gains a second widget entry.
        until(() -> widgets("com.test.weather") == 2 && grid(screen).getChildCount() == 4);

        // Position 0 still holds w-weather after duplication, as the final check shows: its uuid
        // is gone while the copy remains.
        drag(screen, 0, screen.findViewById(R.id.widgets_delete_area));
        until(() -> widgets("com.test.weather") == 1 && grid(screen).getChildCount() == 3);
        assertEquals(-1, index("com.test.weather", "w-weather"));
    }
}
