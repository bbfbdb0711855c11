/*
 * Sends the user to the radio directory's country list through SettingsApplier.launch. The target
 * slot, the extras and the parent class are worked out exactly as for the genre list; only the
 * started activity differs.
 */
package settings;

import android.app.Activity;

import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.radio.vox.VoxCountriesActivity;

import java.util.Map;

/**
 * Opens the radio directory's country list for the setting in data. The station picked there is
 * saved in place of item, or appended when item is not one of the stored stations.
 */
public abstract class SettingsSaver {

    public static void save(final Activity activity, final Map item,
            final ActivityWidgetPreference.ActivityPreferenceData data) {
        SettingsApplier.launch(activity, VoxCountriesActivity.class, item, data);
    }
}
