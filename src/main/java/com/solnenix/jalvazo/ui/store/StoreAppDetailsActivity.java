/*
 * Shows the details of one store app, reusing the base store flow with StoreAppContentFragment as
 * content. It is started for a result with a caller-chosen request code, either from an activity
 * with a StoreApp and helper state data or from a fragment with a DeviceApp. The intent extras
 * become the content fragment's arguments. A content fragment implementing DetailsCallback decides
 * whether the state dialog appears and is told about Back presses.
 */
package com.solnenix.jalvazo.ui.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppState;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.store.StoreApp;

import java.util.Iterator;
import java.util.Map;

public final class StoreAppDetailsActivity extends BaseStoreActivity {

    /**
     * Implemented by the content fragment so that it takes part in the dialog and Back decisions.
     */
    interface DetailsCallback {
        void onDetailsBackPressed();

        boolean shouldShowDialogFor(Map<String, DeviceAppState> map);
    }

    @Override
    protected Class getContentFragmentClass() {
        return StoreAppContentFragment.class;
    }

    public static void launchFromActivity(Activity activity, StoreApp storeApp, StoreAppsListStateHelperFragment.AppsStateHelperData appsStateHelperData, long j, int i, View view) {
        Intent intent = new Intent(activity, (Class<?>) StoreAppDetailsActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_PARENT_CLASS", activity.getClass());
        intent.putExtra("com.solnenix.jalvazo.ui.store.EXTRA_STORE_APP", storeApp);
        intent.putExtra("com.solnenix.jalvazo.ui.store.EXTRA_APP_STATE_HELPER_DATA", appsStateHelperData);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", j);
        // Started for a result, so the caller's onActivityResult with request code i receives what
        // this activity returns.
        ActivityCompat.startActivityForResult(activity, intent, i, null);
    }

    public static void launchFromFragment(Fragment fragment, Context context, DeviceApp deviceApp, long j, int i) {
        Intent intent = new Intent(context, (Class<?>) StoreAppDetailsActivity.class);
        // The parent class extra is set only when the context is an activity. The result goes to
        // the fragment, not the activity.
        if (context instanceof Activity) {
            intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_PARENT_CLASS", context.getClass());
        }
        intent.putExtra("com.solnenix.jalvazo.ui.store.EXTRA_DEVICE_APP", deviceApp);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", j);
        fragment.startActivityForResult(intent, i);
    }

    @Override
    public String getGAScreenName() {
        return "Store App Details";
    }

    @Override
    protected Bundle buildArguments(AccountVO accountVO, DeviceVO deviceVO) {
        // Intent extras are recorded as the activity's extras, so State saves them, and they are
        // also merged over the base arguments.
        Bundle bundleCreateArguments = ArgsFragment.createArguments(accountVO, deviceVO);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setExtras(extras);
            bundleCreateArguments.putAll(extras);
        }
        return bundleCreateArguments;
    }

    @Override
    protected boolean shouldShowDialog(Map map) {
        // The first DetailsCallback fragment found makes the decision; when there is none, no
        // dialog is shown.
        Iterator<Fragment> it = getSupportFragmentManager().getFragments().iterator();
        while (it.hasNext()) {
            Fragment next = it.next();
            if (next instanceof DetailsCallback) {
                return ((DetailsCallback) next).shouldShowDialogFor(map);
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Every DetailsCallback fragment is notified before the default Back handling runs.
        Iterator<Fragment> it = getSupportFragmentManager().getFragments().iterator();
        while (it.hasNext()) {
            Fragment next = it.next();
            if (next instanceof DetailsCallback) {
                ((DetailsCallback) next).onDetailsBackPressed();
            }
        }
        super.onBackPressed();
    }
}
