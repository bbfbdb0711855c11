/*
 * Opens the device-flow log-in screen when the widget setting is tapped, and hands the
 * preference's data to that screen in the intent.
 */
package widget.deviceflow;

import android.app.Activity;
import android.content.Intent;

import com.solnenix.jalvazo.pelraro.config.deviceflow.login.DFLoginPreferenceActivity;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;

/**
 * The "device_flow" object setting: a tap opens the device-flow log-in screen for the widget.
 */
public final class DeviceFlowWidgetPreference extends ActivityWidgetPreference {

    public DeviceFlowWidgetPreference(Activity activity) {
        super(activity);
    }

    @Override
    protected void startPreferenceActivity(Activity activity, ActivityPreferenceData data) {
        final Intent intent = new Intent(activity, DFLoginPreferenceActivity.class);
        // Stored under the base class's EXTRA_DATA key; the opened screen receives the preference
        // data only through this extra.
        intent.putExtra(EXTRA_DATA, data);
        activity.startActivity(intent);
    }
}
