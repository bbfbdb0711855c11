/*
 * Shows the two add-station choices from a preference resource and forwards clicks on them to a
 * FragmentListener. The listener must be set before either preference is clicked, because the
 * click handlers call it without a null check.
 */
package com.solnenix.jalvazo.pelraro.config.radio;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solnenix.jalvazo.R;

public class AddRadioStationFragment extends PreferenceFragment {

    interface FragmentListener {
        void onAddStationFromList();
        void onAddStationManually();
    }

    private FragmentListener listener;

    /**
     * A public no-argument constructor lets the framework recreate the fragment.
     */
    public AddRadioStationFragment() {
    }

    public void setListener(final FragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.temp_preferences);

        // Preferences are looked up by keys taken from string resources; a key absent from the XML
        // gives null, and the next line then throws.
        final Preference fromList = findPreference(getString(R.string.ULabile_RadioStation_PickerStationListSelection));
        fromList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                listener.onAddStationFromList();
                // Returning true marks the click as handled.
                return true;
            }
        });

        final Preference manual = findPreference(getString(R.string.ULabile_RadioStation_PickerStationManualSelection));
        manual.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                listener.onAddStationManually();
                return true;
            }
        });
    }
}
