/*
 * Hosts DeviceSoftwareUpdateFragment for one device and can hold back the connection dialog while
 * an update is in progress. start opens it for a device id, with an optional parent class. Callers
 * in the same package raise the updateRequested flag with setUpdateRequested and lower it with
 * clearUpdateRequested. While the flag is set, showConnectionDialog does not pass state changes to
 * the base class. The flag is written to and read from the instance state, so it survives when the
 * activity is recreated.
 */
package com.solnenix.jalvazo.ui.device.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fragmenthost.DeviceFragmentHostActivity;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

public final class DeviceSettingsSoftwareUpdateActivity extends DeviceFragmentHostActivity
{
    // ==========================================================================
    // Constants
    // ==========================================================================

    private static final String STATE_UPDATE_REQUESTED = "STATE_UPDATE_REQUESTED";

    // ==========================================================================
    // Class
    // ==========================================================================

    public static void start(Context context,
                             long deviceId,
                             Class<? extends Activity> parentClass)
    {
        Intent intent = new Intent(context, DeviceSettingsSoftwareUpdateActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        // The parent class extra is added only when one is given, so a null parent leaves the
        // intent without it.
        if (parentClass != null)
        {
            intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_PARENT_CLASS", parentClass);
        }
        context.startActivity(intent);
    }

    // ==========================================================================
    // Instance
    // ==========================================================================

    private boolean updateRequested;

    @Override
    protected Class getFragmentClass()
    {
        return DeviceSoftwareUpdateFragment.class;
    }

    @Override
    protected Bundle createArguments(AccountVO account, DeviceVO device)
    {
        return BaseDeviceSettingsFragment.createArguments(account, device);
    }

    @Override
    public String getGAScreenName()
    {
        return "Device Settings Software Update";
    }

    @Override
    public boolean shouldSSDPListen()
    {
        // Turns off SSDP listening for this screen.
        return false;
    }

    void clearUpdateRequested()
    {
        this.updateRequested = false;
    }

    void setUpdateRequested()
    {
        this.updateRequested = true;
    }

    @Override
    protected void showConnectionDialog(DeviceVO newState)
    {
        // For example, after setUpdateRequested a change in device state shows no dialog until
        // clearUpdateRequested runs.
        if (!this.updateRequested)
        {
            super.showConnectionDialog(newState);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A fresh start has no saved state, so the flag keeps its default of false.
        if (savedInstanceState != null)
        {
            this.updateRequested = savedInstanceState.getBoolean(STATE_UPDATE_REQUESTED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_UPDATE_REQUESTED, this.updateRequested);
    }

}
