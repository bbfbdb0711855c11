/*
 * Hosts DeviceSettingsFragment2 for one device and returns the latest DeviceInfo to the fragment
 * that started it. The fragment reports edits through onDeviceInfoChanged, and the activity keeps
 * only the most recent one. Both the back key and the home button go through returnDeviceInfo,
 * which puts that DeviceInfo into the launching intent as the result and finishes the activity.
 */
package com.solnenix.jalvazo.ui.device.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import fragmenthost.DeviceFragmentHostActivity;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoScreensaver;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

public class DeviceSettingsTextActivity extends DeviceFragmentHostActivity implements OnDeviceInfoChangedListener
{

    // ==========================================================================
    // Class
    // ==========================================================================

    public static void start(Fragment callingFragment, long deviceId, int requestCode)
    {
        Intent intent = new Intent(callingFragment.getActivity(), DeviceSettingsTextActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);

        // The result comes back in the caller's onActivityResult under this request code.
        callingFragment.startActivityForResult(intent, requestCode);
    }

    // ==========================================================================
    // Instance
    // ==========================================================================

    private DeviceInfo deviceInfo;

    @Override
    protected Class getFragmentClass()
    {
        return DeviceSettingsFragment2.class;
    }

    @Override
    protected Bundle createArguments(AccountVO account, DeviceVO device)
    {
        return BaseDeviceSettingsFragment.createArguments(account, device);
    }

    @Override
    public String getGAScreenName()
    {
        return "Device Settings Text";
    }

    @Override
    public void onBackPressed()
    {
        // Does not call super, so back always closes with RESULT_OK and the current deviceInfo.
        returnDeviceInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Sets the result and finishes before super runs, so the base class handles the home
            // item on an activity that is already finishing.
            returnDeviceInfo();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    private void handleIntent(Intent intent)
    {
        DeviceInfoScreensaver screensaverInfo = intent.getParcelableExtra("EXTRA_SCREENSAVER_INFO");
        if (screensaverInfo != null)
        {
            getFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    private void returnDeviceInfo()
    {
        // Reuses the launching intent as the result, so its original extras such as the device id
        // are returned along with the device info.
        setResult(Activity.RESULT_OK, getIntent().putExtra("EXTRA_DEVICE_INFO", deviceInfo));
        finish();
    }
}
