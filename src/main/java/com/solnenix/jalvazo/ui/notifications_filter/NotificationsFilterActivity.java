/*
 * Opens the notifications filter settings for one device. startForDevice launches this activity
 * with the device id as a long extra. The base settings activity is given the fragment class to
 * show and the arguments built from the account and the device.
 */
package com.solnenix.jalvazo.ui.notifications_filter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.device.settings.BaseDeviceSettingsFragment;

import devicesettings.BaseDeviceSettingsActivity;
import notifications.filter.ui.NotificationsFilterFragment;

public class NotificationsFilterActivity
        extends BaseDeviceSettingsActivity {

    public static void startForDevice(Context context, long deviceId) {
        Intent intent = new Intent(context, NotificationsFilterActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        context.startActivity(intent);
    }

    @Override
    public String getGAScreenName() {
        return "NOTIFICATIONS_FILTER";
    }

    @Override
    protected Class getFragmentClass() {
        return NotificationsFilterFragment.class;
    }

    @Override
    protected Bundle createFragmentArguments(AccountVO account, DeviceVO device) {
        // Packing is delegated to BaseDeviceSettingsFragment.createArguments, which receives both
        // the account and the device.
        return BaseDeviceSettingsFragment.createArguments(account, device);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results and, below, permission results are passed to the base class unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
