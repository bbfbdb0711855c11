package com.solnenix.jalvazo.pelraro.config.icon;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.cloud.CloudStandIn;

/** The gallery of a widget's icon setting: published icons listed from the cloud, one picked and set on the widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class IconWidgetPreferenceTest {

    @Test
    public void publishedIconIsPickedFromTheGallery() throws Exception {
        IconFixture fixture = new IconFixture("gallery@example.com");
        TestApp.CLOUD.addAccount("artist@example.com", "secret12", "Artist");
        CloudStandIn.Icon dog = TestApp.CLOUD.addIcon("artist@example.com", "Dog", IconFixture.ANIMALS,
                new int[][][]{{{0xFF00FF00, 0xFF000000}, {0xFF000000, 0xFF00FF00}}}, null);
        AlertDialog gallery = fixture.gallery();
        GridView grid = gallery.findViewById(R.id.grid_view);
        // The cell is looked up by the icon's id, so the click does not depend on where the
        // gallery places it.
        int at = IconFixture.position(grid, dog.id);
        grid.performItemClick(grid.getChildAt(at), at, grid.getItemIdAtPosition(at));
        gallery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work, so the OK click's handling starts before the wait.
        shadowOf(Looper.getMainLooper()).idle();

        // Both must hold: the setting is written, and the cloud's popularity for the icon has
        // reached one, the single pick made here.
        until(() -> IconFixture.setting("icon") != null && TestApp.CLOUD.iconPopularity(String.valueOf(dog.id)) == 1);
        JsonObject picked = IconFixture.setting("icon").getAsJsonObject();
        assertEquals(dog.id, picked.get("id").getAsLong());
        assertEquals("Dog", picked.get("name").getAsString());
        // The stored image must be a Base64 data URI with the same leading bytes that the editor
        // test checks.
        assertTrue(picked.get("icon").getAsString().matches("data:.*;base64,R0lGOD.*"));
    }
}
