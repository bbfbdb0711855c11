/*
 * Hosts the Vox menu and turns its choices into actions. onCreate places a VoxMenuFragment in the
 * container, and onAttachFragment makes this activity the fragment's listener. Each menu callback
 * then either opens a StationSearchDialog or applies or saves settings for the selected item.
 * Settings built by a dialog come back through submitSettings and are stored with saveItem.
 */
package com.solnenix.jalvazo.pelraro.config.radio.vox;

import android.app.Fragment;
import android.os.Bundle;

import com.solnenix.jalvazo.R;

import java.util.Map;

import preference.ListItemEditActivity;
import settings.SettingsApplier;
import settings.SettingsSaver;

/**
 * An activity that allows the user to search for a VoxStation, and then allows the user to select an item
 * the result is a new RadioStationSetting becomes a preference Item
 */
public class AddVoxStationActivity extends ListItemEditActivity implements StationSearchDialog.SelectionCallback,
    VoxMenuFragment.VoxMenuListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vox_station);

        getFragmentManager().beginTransaction()
            .replace(R.id.container, new VoxMenuFragment())
            .commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Wiring the listener here rather than in onCreate also covers a fragment that the
        // fragment manager attaches again on its own, so a re-attached menu still gets its
        // listener.
        if (fragment instanceof VoxMenuFragment)
            ((VoxMenuFragment)fragment).setListener(this);
    }

    @Override
    public void openPresets() {
        // Hands the selected item and preference data to SettingsApplier. This method and
        // openFavorites both do nothing while there is no preference data.
        if (getPreferenceData() != null)
            SettingsApplier.apply(this, getSelectedItem(), getPreferenceData());
    }

    @Override
    public void openFavorites() {
        if (getPreferenceData() != null)
            SettingsSaver.save(this, getSelectedItem(), getPreferenceData());
    }

    @Override
    public void submitSettings(Map srcData) {
        saveItem(srcData);
    }

    @Override
    public void openStationSearch() {
        StationSearchDialog.showDialog(this, this, null, null, false);
    }

    @Override
    public void openCountryBrowser() {
        // Passing true selects countries mode: the dialog first loads the country list and then
        // searches the country that matches the locale.
        StationSearchDialog.showDialog(this, this, null, null, true);

    }


}
