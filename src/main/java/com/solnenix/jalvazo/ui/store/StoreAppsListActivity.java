/*
 * Hosts StoreAppsListFragment for one device and category. start puts the device id, category id,
 * optional vendor id and category name into the Intent. buildArguments then copies every Intent
 * extra on top of the account and device arguments, so the fragment's readArguments finds those
 * keys.
 */
package com.solnenix.jalvazo.ui.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

/**
 * StoreAppsListFragment Activity. Nothing special here.
 */
public class StoreAppsListActivity extends BaseStoreActivity {

    public static void start(final Context context,
                             final long deviceId,
                             final long categoryId,
                             final Integer vendorId,
                             final String categoryName) {
        final Intent intent = new Intent(context, StoreAppsListActivity.class);
        intent.putExtra("extras.CATEGORY_ID", categoryId);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        intent.putExtra("extras.VENDOR_ID", vendorId);
        intent.putExtra("extras.EXTRA_CATEGORY_NAME", categoryName);
        context.startActivity(intent);
    }

    @Override
    protected Bundle buildArguments(final AccountVO account, final DeviceVO device) {
        final Bundle args = ArgsFragment.createArguments(account, device);
        final Bundle extras = getIntent().getExtras();
        // With no extras the fragment gets only the account and device, and its readArguments
        // falls back to category 0 and keeps its current vendor.
        if (extras != null) {
            setExtras(extras);
            args.putAll(extras);
        }

        return args;
    }

    @Override
    protected Class getContentFragmentClass() {
        return StoreAppsListFragment.class;
    }

    @Override
    public String getGAScreenName() {
        return "App Store Apps List";
    }
}
