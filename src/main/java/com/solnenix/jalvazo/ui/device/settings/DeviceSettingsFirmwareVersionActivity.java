/*
 * Opens the device settings screen showing firmware details by hosting DeviceInfoFragment. The
 * fragment receives only the account and device arguments built by BaseDeviceSettingsFragment, and
 * launch starts the activity with nothing but the device id.
 */
package com.solnenix.jalvazo.ui.device.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import devicesettings.BaseDeviceSettingsActivity;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

public class DeviceSettingsFirmwareVersionActivity extends BaseDeviceSettingsActivity {
    //#######################################################################################################
    //  ** public interfaces
    //#######################################################################################################
    public static void launch(final Context context, final long deviceId) {
        final Intent startIntent = new Intent(context, DeviceSettingsFirmwareVersionActivity.class);
        startIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        // Only the device id is passed; the account and device objects reach
        // createFragmentArguments from the base activity.
        context.startActivity(startIntent);
    }

    //#######################################################################################################
    //  @Override - BaseDeviceSettingsActivity
    //#######################################################################################################
    @Override
    public String getGAScreenName() {
        // Screen name the base activity reports for analytics.
        return "Device Settings Firmware Version";
    }

    @Override
    protected Bundle createFragmentArguments(final AccountVO accountVO, final DeviceVO deviceVO) {
        return BaseDeviceSettingsFragment.createArguments(accountVO, deviceVO);
    }

    @Override
    protected Class getFragmentClass() {
        // The base activity instantiates this class to fill the screen.
        return DeviceInfoFragment.class;
    }
}
