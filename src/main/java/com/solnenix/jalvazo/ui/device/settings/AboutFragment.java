/*
 * Builds a preference screen in code with three read-only rows whose summaries are filled from the
 * current device whenever it is known or changes. The rows exist only after onCreate, so binding
 * before then is skipped and done again later by onDeviceChanged.
 */
package com.solnenix.jalvazo.ui.device.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.DeviceVO;

/**
 * About one device: its name, serial number and firmware version, as stored for the device; the
 * firmware row opens the firmware's details.
 */
public class AboutFragment extends BaseDeviceSettingsFragment {

    private Preference namePreference;
    private Preference serialPreference;
    private Preference firmwarePreference;

    /**
     * Appends a titled, unselectable row; the order of calls in onCreate is the order in which the
     * rows are shown.
     */
    private Preference addRow(PreferenceScreen screen, int titleId) {
        Preference preference = new Preference(getActivity());
        preference.setTitle(titleId);
        preference.setSelectable(false);
        screen.addPreference(preference);
        return preference;
    }

    private void bindDevice() {
        DeviceVO device = getDevice();
        // The device may arrive before the rows are built, or the rows before the device; both
        // paths call this again, so the content is shown only once both exist.
        if (device == null || namePreference == null) {
            return;
        }
        namePreference.setSummary(device.name);
        serialPreference.setSummary(device.serialNumber);
        firmwarePreference.setSummary(device.firmwareVersion);
        showContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        namePreference = addRow(screen, R.string.device_about_name);
        serialPreference = addRow(screen, R.string.device_about_serial_number);
        firmwarePreference = addRow(screen, R.string.device_about_firmware_version);
        // The firmware row leads on to the firmware's details (kernel and U-Boot versions).
        firmwarePreference.setSelectable(true);
        firmwarePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DeviceVO device = getDevice();
                if (device != null) {
                    DeviceSettingsFirmwareVersionActivity.launch(getActivity(), device.id);
                }
                // The click counts as handled even when no device is loaded.
                return true;
            }
        });
        setPreferenceScreen(screen);
        bindDevice();
    }

    @Override
    public void onDeviceChanged(DeviceVO device) {
        super.onDeviceChanged(device);
        bindDevice();
    }
}
