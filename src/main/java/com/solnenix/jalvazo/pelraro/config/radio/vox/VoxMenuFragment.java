/*
 * Preference screen offering four Vox actions: browse by country, favorites, presets and search.
 * onCreate loads the screen from XML, resolves each action's key from string resources and routes
 * every click to onPreferenceClick, which maps the key to a VoxMenuListener call. The listener
 * must be set through setListener before any click arrives.
 */
package com.solnenix.jalvazo.pelraro.config.radio.vox;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.preference.PreferenceCompat;

import locale.LocaleProvider;

public class VoxMenuFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Read once when the class is initialized, so the country title keeps this display name for as
     * long as the class stays loaded.
     */
    private static final String countryName = LocaleProvider.getInstance().getDisplayCountry();
    private VoxMenuListener listener;

    private String countriesKey;
    private String presetsKey;
    private String favoritesKey;
    private String searchKey;

    public void setListener(VoxMenuListener listener) {
        this.listener = listener;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource( R.xml.vox_menu_preferences);

        // Attach to actions

            countriesKey = this.getString(R.string.prefs_key_vox_actions_category_countries);
            favoritesKey = this.getString(R.string.prefs_key_vox_actions_category_favorites);
            presetsKey =  this.getString(R.string.prefs_key_vox_actions_category_presets);
            searchKey = this.getString(R.string.prefs_key_vox_actions_category_search);

        PreferenceCompat countriesPref = (PreferenceCompat)this.findPreference(countriesKey);

        countriesPref.setOnPreferenceClickListener(this);
        // The country entry's title is formatted with the device's display country.
        countriesPref.setTitle(this.getString(R.string.radio_settings_browse_by_country_title_format, countryName));
        this.findPreference(favoritesKey).setOnPreferenceClickListener(this);
        this.findPreference(presetsKey).setOnPreferenceClickListener(this);
        this.findPreference(searchKey).setOnPreferenceClickListener(this);

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // Keys are compared case-insensitively. A key that matches none of the four returns false,
        // so the click is not reported as handled.
        if (key.equalsIgnoreCase(countriesKey))
        {
            listener.openCountryBrowser();
            return  true;
        } else if (key.equalsIgnoreCase(favoritesKey))
        {
            listener.openFavorites();
            return  true;
        } else if (key.equalsIgnoreCase(presetsKey))
        {
            listener.openPresets();
            return  true;
        } else if (key.equalsIgnoreCase(searchKey))
        {
            listener.openStationSearch();
            return  true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Callbacks for the four menu actions, one per preference entry.
     */
    interface VoxMenuListener {
        void  openStationSearch();

        void openCountryBrowser();

        void openPresets();

        void openFavorites();
    }
}
