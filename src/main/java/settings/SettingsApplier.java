/*
 * Starts a station-picking screen of the radio directory for the setting in data: apply opens the
 * genre list, and SettingsSaver reuses launch for the country list. launch reads the list stored
 * under data.label in the widget's settings and works out which slot the chosen station should
 * fill. It passes that slot, data, the device id and the caller's parent class to the started
 * activity as intent extras.
 */
package settings;

import android.app.Activity;
import android.content.Intent;

import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.radio.vox.VoxGenresActivity;

import java.util.List;
import java.util.Map;

import preference.RadioStationPreference;

/**
 * Opens the radio directory's genre list for the setting in data. The station picked there is
 * applied in place of item, or appended when item is not one of the stored stations.
 */
public abstract class SettingsApplier {

    public static void apply(final Activity activity, final Map item,
            final ActivityWidgetPreference.ActivityPreferenceData data) {
        launch(activity, VoxGenresActivity.class, item, data);
    }

    /**
     * Starts cls with the extras a ListItemEditActivity reads, editing item's position; saving
     * goes up to the screen the calling editor goes up to.
     */
    static void launch(final Activity activity, final Class<? extends Activity> cls, final Map item,
            final ActivityWidgetPreference.ActivityPreferenceData data) {
        final Object value = data.widgetContainer.widget.getSettings().get(data.label);
        final List items = value instanceof List ? (List) value : null;
        // indexOf compares with equals, so a map with the same content as a stored one counts as
        // that entry. For example, an item absent from a 3-element list gives position 3, which
        // appends it. When no list is stored under the label, position stays -1.
        int position = items != null ? items.indexOf(item) : -1;
        if (position < 0 && items != null) {
            position = items.size();
        }
        final Intent intent = new Intent(activity, cls);
        intent.putExtra(ActivityWidgetPreference.EXTRA_DATA, data);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", data.deviceId);
        intent.putExtra(RadioStationPreference.EXTRA_POSITION, position);
        // Copied from the caller's own intent, so each editor started from here goes up to the
        // same screen as the one that started it.
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_PARENT_CLASS",
                activity.getIntent().getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_PARENT_CLASS"));
        activity.startActivity(intent);
    }
}
