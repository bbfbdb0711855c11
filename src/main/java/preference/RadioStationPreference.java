/*
 * Preference row for a single radio station map in a widget's settings, built by create and opened
 * through openRadioStationEditor. A tap starts the editor with no position. The row text is
 * refreshed from the map's "name" entry whenever the value changes.
 */
package preference;

import android.app.Activity;
import android.content.Intent;

import app.util.CollectionUtils;
import app.util.ConversionUtils;

import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.radio.AddRadioStationActivity;

import java.util.Map;

/**
 * A "radiostation" object setting: shows the station name and opens the station editor.
 */
public final class RadioStationPreference extends ActivityWidgetPreference {

    /** Intent extra: index of the edited station in the array; absent when a station is added. */
    public static final String EXTRA_POSITION = "preference.RadioStationPreference.EXTRA_POSITION";

    public static RadioStationPreference create(Activity activity, DeviceAppAndWidgetContainer container) {
        final RadioStationPreference preference = new RadioStationPreference(activity);
        preference.setWidgetContainer(container);
        return preference;
    }

    /**
     * Opens the station editor for the setting in data. position is the row of the station being
     * edited, or null to add a new one. Saving goes up to activity with the changed data.
     */
    public static void openRadioStationEditor(Activity activity, long deviceId,
            ActivityPreferenceData data, Integer position) {
        final Intent intent = new Intent(activity, AddRadioStationActivity.class);
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        // Unlike ItemPickerLauncher, this names the calling activity itself as the parent, so
        // saving returns to it.
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_PARENT_CLASS", activity.getClass());
        if (position != null) {
            // The extra is added only for an existing row. An editor that reads it with a default
            // of -1, as ListItemEditActivity does, treats a null position as a new station.
            intent.putExtra(EXTRA_POSITION, position.intValue());
        }
        activity.startActivity(intent);
    }

    public RadioStationPreference(Activity activity) {
        super(activity);
    }

    @Override
    protected void startPreferenceActivity(Activity activity, ActivityPreferenceData data) {
        // A tap always opens the editor without a position, whatever the row's place in an array.
        openRadioStationEditor(activity, data.deviceId, data, null);
    }

    @Override
    protected void onValueChanged(Object value) {
        super.onValueChanged(value);
        // A value that is not a Map gives a null name without being read.
        final String name = value instanceof Map
                ? ConversionUtils.toStringOrNull(CollectionUtils.safeGet((Map) value, "name")) : null;
        // Inside an array, the station name becomes the row's title and the summary is cleared. As
        // a standalone setting, the title is kept and the name goes into the summary.
        if (isInArray()) {
            setTitle(name);
            setSummary(null);
        } else {
            setSummary(name);
        }
    }
}
