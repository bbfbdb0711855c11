/*
 * Callback through which ActivityWidgetPreference hands changed activity preference data to a
 * listener.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;

public interface ActivityPreferenceListener {
    void onActivityPreferenceDataChanged(ActivityWidgetPreference.ActivityPreferenceData activityData);
}
