/*
 * Shows a region list for one device and returns the region the user picks to the fragment that
 * launched it. The caller uses start, which puts the device id, the device locale and the
 * supported regions into the intent. handleIntent copies the locale and the regions into fields,
 * and createArguments passes them on to DeviceRegionListFragment. When the fragment is attached,
 * this activity becomes its listener, so a selection comes back to onRegionSelected, which sets
 * RESULT_OK with the region and closes.
 */
package com.solnenix.jalvazo.ui.device.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import fragmenthost.DeviceFragmentHostActivity;
import app.util.CollectionUtils;

import com.solnenix.jalvazo.model.device.DeviceRegion;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

import java.util.List;

public class DeviceSettingsRegionActivity extends DeviceFragmentHostActivity implements DeviceRegionListFragment.RegionSelectionListener
{

    // ==========================================================================
    // Constants
    // ==========================================================================

    private final static String EXTRA_DEVICE_LOCALE = "EXTRA_DEVICE_LOCALE";
    private final static String EXTRA_SUPPORTED_REGIONS = "EXTRA_SUPPORTED_REGIONS";


    // ==========================================================================
    // Class
    // ==========================================================================

    public static void start(Fragment callingFragment,
                             int requestCode,
                             long deviceId,
                             String deviceLocale,
                             List<DeviceRegion> supportedRegions)
    {
        // The request code is given to the calling fragment, so the region comes back in that
        // fragment's onActivityResult.
        Intent intent = new Intent(callingFragment.getActivity(), DeviceSettingsRegionActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        intent.putExtra(EXTRA_DEVICE_LOCALE, deviceLocale);
        // The regions go in as an ArrayList because handleIntent reads them back with
        // getParcelableArrayListExtra.
        intent.putExtra(EXTRA_SUPPORTED_REGIONS, CollectionUtils.toArrayList(supportedRegions));
        callingFragment.startActivityForResult(intent, requestCode);
    }


    // ==========================================================================
    // Instance
    // ==========================================================================

    private String deviceLocale;
    private List<DeviceRegion> supportedRegions;

    @Override
    protected Class getFragmentClass()
    {
        return DeviceRegionListFragment.class;
    }

    @Override
    protected Bundle createArguments(AccountVO account, DeviceVO device)
    {
        // Builds the fragment arguments from the locale and regions that handleIntent stored.
        return DeviceRegionListFragment.createRegionArguments(account, device, deviceLocale, supportedRegions);
    }

    @Override
    public String getGAScreenName()
    {
        return "Device Settings Region & Language";
    }

    @Override
    public void onRegionSelected(DeviceRegion region)
    {
        Intent intent = new Intent();
        // The caller reads the chosen region under the "EXTRA_REGION" key.
        intent.putExtra("EXTRA_REGION", region);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        // Registers the listener on every attach, including a fragment the system recreates, so a
        // selection always reaches this activity.
        if (fragment instanceof DeviceRegionListFragment)
        {
            DeviceRegionListFragment localeListFragment = (DeviceRegionListFragment) fragment;
            localeListFragment.setListener(this);
        }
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
        // setIntent makes later getIntent calls see the new extras, not the ones the activity was
        // first started with.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent)
    {
        // Both extras are required, so opening this activity without start throws at once.
        if (!intent.hasExtra(EXTRA_SUPPORTED_REGIONS) ||
                !intent.hasExtra(EXTRA_DEVICE_LOCALE))
        {
            throw new IllegalArgumentException("EXTRA_SUPPORTED_REGIONS || EXTRA_DEVICE_LOCALE is null");
        }
        deviceLocale = intent.getStringExtra(EXTRA_DEVICE_LOCALE);
        supportedRegions = intent.getParcelableArrayListExtra(EXTRA_SUPPORTED_REGIONS);
    }
}
