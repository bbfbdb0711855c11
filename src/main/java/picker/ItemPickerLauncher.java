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
     * after the given items.
     */
    public static void launch(final Activity activity, final List items,
            final ActivityWidgetPreference.ActivityPreferenceData data) {
        final Intent intent = new Intent(activity, AddVoxStationActivity.class);
        intent.putExtra(ActivityWidgetPreference.EXTRA_DATA, data);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", data.deviceId);
        intent.putExtra(RadioStationPreference.EXTRA_POSITION, items.size());
        activity.startActivity(intent);
    }
}
