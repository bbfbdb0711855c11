/*
 * Provides the store landing screen, hosting StoreLandingFragment inside BaseStoreActivity.
 * start() launches the screen with a device id and a category id as intent extras.
 * buildArguments() hands only the account and device to ArgsFragment.createArguments.
 */
package com.solnenix.jalvazo.ui.store.landing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.store.ArgsFragment;
import com.solnenix.jalvazo.ui.store.BaseStoreActivity;

import app.landing.ui.StoreLandingFragment;

public final class StoreLandingContainerActivity extends BaseStoreActivity {

    /**
     * The two ids are stored under differently prefixed keys ("extras.CATEGORY_ID" and the fully
     * qualified device key), so any code reading them back must use these exact strings.
     */
    public static void start(Context context, long deviceId, long categoryId) {
        Intent intent = new Intent(context, StoreLandingContainerActivity.class);
        intent.putExtra("extras.CATEGORY_ID", categoryId);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        context.startActivity(intent);
    }

    @Override
    protected Class getContentFragmentClass() {
        return StoreLandingFragment.class;
    }

    /**
     * categoryId is not part of this bundle; it exists only as an intent extra.
     */
    @Override
    protected Bundle buildArguments(final AccountVO account, final DeviceVO device) {
        return ArgsFragment.createArguments(account, device);
    }

    @Override
    public String getGAScreenName() {
        return "App Store Landing";
    }
}
