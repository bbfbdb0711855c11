/*
 * Lets the user add a radio station either from a list or by typing it in, and saves the result
 * through ListItemEditActivity. onCreate puts an AddRadioStationFragment in the container, and
 * onAttachFragment makes this activity its listener. The fragment's two choices either launch the
 * item picker or open an AddRadioStationDialog whose result goes to saveItem.
 */
package com.solnenix.jalvazo.pelraro.config.radio;

import android.app.Fragment;
import android.os.Bundle;

import com.solnenix.jalvazo.R;

import preference.ListItemEditActivity;
import picker.ItemPickerLauncher;

import java.util.Map;

public class AddRadioStationActivity extends ListItemEditActivity
        implements AddRadioStationFragment.FragmentListener,
        AddRadioStationDialog.StationAddedListener {
    @Override
    public void onStationAdded(final Map m) {
        saveItem(m);
    }

    @Override
    public void onAddStationFromList() {
        // Without preference data the list option does nothing.
        if (getPreferenceData() != null) {
            ItemPickerLauncher.launch(this, getStations(), getPreferenceData());
        }
    }

    @Override
    public void onAddStationManually() {
        // The dialog is prefilled from the currently selected item and reports back to this
        // activity.
        final AddRadioStationDialog dialog = new AddRadioStationDialog(this, getSelectedItem(), this);
        dialog.setTitle(R.string.ULabile_RadioStation_PickerStationManualTitle);
        dialog.show();
    }

    @Override
    public void onAttachFragment(final Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof AddRadioStationFragment) {
            final AddRadioStationFragment frag = (AddRadioStationFragment) fragment;
            frag.setListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_stations);

        getFragmentManager().beginTransaction()
                .replace(R.id.container, new AddRadioStationFragment())
                .commit();
    }

}
