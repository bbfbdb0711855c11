/*
 * Opens the device privacy settings screen by hosting DevicePrivacyFragment with the account and
 * device arguments from BaseDeviceSettingsFragment. launch passes only the device id.
 */
package com.solnenix.jalvazo.ui.device.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import devicesettings.BaseDeviceSettingsActivity;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

public final class DeviceSettingsPrivacyActivity extends BaseDeviceSettingsActivity {
    public static void launch(final Context context, final long deviceId) {
        final Intent startIntent = new Intent(context, DeviceSettingsPrivacyActivity.class);
        // Uses the same device id key as the other device settings activities.
        startIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        context.startActivity(startIntent);
    }

    @Override
    public String getGAScreenName() {
        return "Device Settings Privacy";
    }

    @Override
    protected Bundle createFragmentArguments(final AccountVO accountVO, final DeviceVO deviceVO) {
        return BaseDeviceSettingsFragment.createArguments(accountVO, deviceVO);
    }

    @Override
    protected Class getFragmentClass() {
        return DevicePrivacyFragment.class;
    }
}
