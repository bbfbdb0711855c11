/*
 * Opens the general device settings screen. start puts the device id into an intent extra, and the
 * base activity hosts DeviceSettingsFragment with arguments built by
 * BaseDeviceSettingsFragment.createArguments.
 */
package com.solnenix.jalvazo.ui.device.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

import devicesettings.BaseDeviceSettingsActivity;

public final class DeviceSettingsActivity extends BaseDeviceSettingsActivity {

    @Override
    public String getGAScreenName() {
        return "Device Settings";
    }

    @Override
    protected Class getFragmentClass() {
        return DeviceSettingsFragment.class;
    }

    @Override
    protected Bundle createFragmentArguments(AccountVO account, DeviceVO device) {
        return BaseDeviceSettingsFragment.createArguments(account, device);
    }

    /**
     * Starts the screen from any context; the device id goes in the extra under the full key that
     * the base activity is expected to read.
     */
    public static void start(Context from, long deviceId) {
        Intent starter = new Intent(from, DeviceSettingsActivity.class);
        starter.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        from.startActivity(starter);
    }

}
