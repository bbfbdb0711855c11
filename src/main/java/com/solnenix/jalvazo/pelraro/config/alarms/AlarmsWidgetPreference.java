/*
 * Widget preference that opens the alarm list screen and passes along its preference data and this
 * preference's device id.
 */
package com.solnenix.jalvazo.pelraro.config.alarms;

import android.app.Activity;

import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;

public final class AlarmsWidgetPreference extends ActivityWidgetPreference
{
    /**
     * Factory that builds the preference from the activity.
     */
    public static AlarmsWidgetPreference create(Activity context, String title, DeviceAppAndWidgetContainer deviceAppAndWidgetContainer)
    {
        return new AlarmsWidgetPreference(context);
    }

    public AlarmsWidgetPreference(Activity context)
    {
        super(context);
    }

    @Override
    protected void startPreferenceActivity(Activity activity, ActivityWidgetPreference.ActivityPreferenceData preferenceData)
    {
        // Opens AlarmsListActivity with the given preference data and this preference's device id.
        AlarmsListActivity.start(activity, preferenceData, getJalvaZoDeviceId());
    }
}
