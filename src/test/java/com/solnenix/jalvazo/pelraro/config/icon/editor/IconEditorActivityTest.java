/*
 * Drives the icon editor that a widget's icon setting opens. In the first test, the gallery's
 * background starts the editor, a colour is chosen in the colour dialog, two pixels are drawn and
 * the icon is published under a name. In the second, a long click on the account's own icon opens
 * it, and saved changes update that same cloud icon. touch, draw and open turn taps into touch
 * events on the editor's 8 x 8 grid once it has a size. Each test waits for the widget's icon
 * setting, then checks the cloud's frames, indexed frame, row, column.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.APP;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.pelraro.config.icon.IconFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import stubs.cloud.CloudStandIn;

/** The icon editor opened from a widget's icon setting: a new icon drawn and published, an own icon redrawn and updated; each set on the widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class IconEditorActivityTest {

    /**
     * The colour that the two touches in the colour dialog produce, as the cloud stores it in the
     * drawn pixels.
     */
    private static final int RED = 0xFFFF0000;

    /** Touches a view at (x, y) of its own coordinates. */
    private static void touch(View view, float x, float y) {
        // Both events share one time and one position with no meta state, so the view sees a tap
        // with no movement.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws the pixel (x, y) of the editor's 8 x 8 grid. */
    private static void draw(IconEditorActivity editor, int x, int y) {
        View grid = editor.findViewById(R.id.editor_view);
        // Aims at the centre of cell (x, y): on an 800-pixel-wide grid, x = 6 gives (6 + 0.5) *
        // 800 / 8 = 650.
        touch(grid, (x + 0.5f) * grid.getWidth() / 8, (y + 0.5f) * grid.getHeight() / 8);
    }

    private static IconEditorActivity open(Intent intent) throws Exception {
        // After the full lifecycle, waits until the drawing grid has a width, because draw scales
        // by it and a zero width would put every touch at 0.
        IconEditorActivity editor = Robolectric.buildActivity(IconEditorActivity.class, intent).setup().get();
        until(() -> editor.findViewById(R.id.editor_view) != null && editor.findViewById(R.id.editor_view).getWidth() > 0);
        return editor;
    }

    private static CloudStandIn.Icon icon(String name) {
        // The first icon with that name wins; null when no cloud icon has it.
        for (CloudStandIn.Icon icon : TestApp.CLOUD.icons()) if (name.equals(icon.name)) return icon;
        return null;
    }

    @Test
    public void iconDrawnInRedIsPublishedAndSetOnTheWidget() throws Exception {
        IconFixture fixture = new IconFixture("draw@example.com");
        // The gallery dialog's background starts the editor, and the started intent is taken from
        // the application's shadow.
        fixture.gallery().findViewById(R.id.background).performClick();
        IconEditorActivity editor = open(shadowOf(APP).getNextStartedActivity());

        editor.findViewById(R.id.color_picker).performClick();
        // Lets the colour dialog appear before it is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
        View hue = colours.findViewById(R.id.gradient_color);
        // Hue is touched at its top-left corner and brightness at its right edge; together they
        // give the RED asserted below.
        touch(hue, 0, 0);
        View brightness = colours.findViewById(R.id.gradient_brightness);
        touch(brightness, brightness.getWidth(), 0);
        colours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Frames are stored as frame, row, column, so pixel (1, 1) lands in frames[0][1][1] and
        // (6, 2) in frames[0][2][6].
        draw(editor, 1, 1);
        draw(editor, 6, 2);

        shadowOf(editor).clickMenuItem(R.id.save_as_new);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog publish = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = publish.findViewById(R.id.name_input);
        // A one-letter name is refused with a toast while the dialog stays open, so the same OK
        // button is pressed again with a longer name.
        name.setText("H");
        publish.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APP.getString(R.string.toast_icon_name_invalid), ShadowToast.getTextOfLatestToast());
        name.setText("Heart");
        publish.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        until(() -> IconFixture.setting("icon") != null);
        CloudStandIn.Icon heart = icon("Heart");
        assertEquals("draw@example.com", heart.authorEmail);
        // The published icon takes the category that IconFixture uses.
        assertEquals(IconFixture.ANIMALS, heart.categoryId);
        assertEquals(RED, heart.frames[0][1][1]);
        assertEquals(RED, heart.frames[0][2][6]);
        JsonObject set = IconFixture.setting("icon").getAsJsonObject();
        assertEquals(heart.id, set.get("id").getAsLong());
        assertEquals("Heart", set.get("name").getAsString());
        // The image the cloud serves for it, as a data URI (GIF files start "GIF8": "R0lGOD" in Base64).
        assertTrue(set.get("icon").getAsString().matches("data:.*;base64,R0lGOD.*"));
    }

    @Test
    public void ownIconFromTheGalleryIsRedrawnAndUpdatedInTheCloud() throws Exception {
        IconFixture fixture = new IconFixture("redraw@example.com");
        int[][][] frames = new int[1][8][8];
        for (int[] row : frames[0]) Arrays.fill(row, 0xFF0000FF);
        CloudStandIn.Icon cat = TestApp.CLOUD.addIcon("redraw@example.com", "Cat", IconFixture.ANIMALS, frames, null);
        GridView grid = fixture.gallery().findViewById(R.id.grid_view);
        int at = IconFixture.position(grid, cat.id);
        // The long-click listener is called directly: on the account's own icon it opens the
        // editor instead of picking the icon.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(at), at, grid.getItemIdAtPosition(at));
        IconEditorActivity editor = open(shadowOf(APP).getNextStartedActivity());

        draw(editor, 3, 4);
        shadowOf(editor).clickMenuItem(R.id.save_changes);
        shadowOf(Looper.getMainLooper()).idle();

        until(() -> IconFixture.setting("icon") != null);
        assertEquals(0xFFFFFFFF, cat.frames[0][4][3]);
        assertEquals(0xFF0000FF, cat.frames[0][0][0]);
        assertEquals(cat.id, IconFixture.setting("icon").getAsJsonObject().get("id").getAsLong());
    }
}
