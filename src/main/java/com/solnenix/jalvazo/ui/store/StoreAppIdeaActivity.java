/*
 * Opens the "have an app idea" screen for one device. start puts the device id into the launching
 * Intent, and the base store activity builds the fragment arguments from the account and device
 * through buildArguments and shows StoreAppIdeaFragment as the content.
 */
package com.solnenix.jalvazo.ui.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

/**
 * "Have an App Idea" activity
 */

public class StoreAppIdeaActivity extends BaseStoreActivity {

    public static void start(final Context context, final long deviceId) {
        final Intent intent = new Intent(context, StoreAppIdeaActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        context.startActivity(intent);
    }

    @Override
    protected Bundle buildArguments(final AccountVO account, final DeviceVO device) {
        return ArgsFragment.createArguments(account, device);
    }

    @Override
    protected Class getContentFragmentClass() {
        return StoreAppIdeaFragment.class;
    }

    @Override
    public String getGAScreenName() {
        return "App Store Have App Idea";
    }
}
