/*
 * Starts the station directory screen for a widget array setting, handing it the data an editor
 * needs to append the picked station.
 */
package picker;

import android.app.Activity;
import android.content.Intent;

import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.radio.vox.AddVoxStationActivity;

import java.util.List;

import preference.RadioStationPreference;

public abstract class ItemPickerLauncher {

    /**
     * Opens the station directory picker for the setting in data. The picked station is added
     * after the given items, and saving it goes up to the screen the calling editor goes up to.
     */
    public static void launch(final Activity activity, final List items,
            final ActivityWidgetPreference.ActivityPreferenceData data) {
        final Intent intent = new Intent(activity, AddVoxStationActivity.class);
        intent.putExtra(ActivityWidgetPreference.EXTRA_DATA, data);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", data.deviceId);
        // The item count is passed as the position, and that index names no existing item; an
        // editor that treats out-of-range positions as new, as ListItemEditActivity.saveItem does,
        // appends. With 3 items it passes 3.
        intent.putExtra(RadioStationPreference.EXTRA_POSITION, items.size());
        // This forwards the parent class from this activity's own launch intent instead of using
        // activity.getClass(), as RadioStationPreference.openRadioStationEditor does, so the
        // caller is not a navigation target. If the caller's intent lacks the extra, null is
        // forwarded.
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_PARENT_CLASS",
                activity.getIntent().getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_PARENT_CLASS"));
        activity.startActivity(intent);
    }
}
