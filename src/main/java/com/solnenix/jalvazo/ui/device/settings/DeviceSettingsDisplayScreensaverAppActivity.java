/*
 * Hosts the screensaver app picker for one device and hands the user's choice back to the previous
 * screen. createIntent packs the device id, the current screensaver settings, the app list and the
 * capability flag. handleIntent reads them back on create or on a new intent, and
 * createFragmentArguments forwards them to DeviceSettingsDisplayScreensaverAppFragment. The
 * fragment reports each selection through setScreensaverInfo, which also marks the change as user
 * initiated. Only after that do Up navigation and Back attach the updated settings and send an
 * analytics event naming the chosen app's package.
 */
package com.solnenix.jalvazo.ui.device.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import devicesettings.BaseDeviceSettingsActivity;
import app.util.CollectionUtils;

import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.device.DeviceInfoScreensaver;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

import java.util.List;
import java.util.Objects;

public final class DeviceSettingsDisplayScreensaverAppActivity extends BaseDeviceSettingsActivity implements DeviceSettingsDisplayActivity.ScreensaverInfoHandler {
    /**
     * Raw list of DeviceApp items taken from the launch intent; its elements are cast to DeviceApp
     * when read.
     */
    private List mApps;
    private DeviceInfoScreensaver mScreensaver;
    /**
     * Becomes true once the fragment reports a selection, and controls whether leaving the screen
     * returns the settings and logs the change.
     */
    private boolean mIsUserInitiated;
    private boolean mScreenSaverCapability;

    public static Intent createIntent(final Context context,
                                      final long deviceId,
                                      final DeviceInfoScreensaver screensaver,
                                      final List apps,
                                      final boolean screenSaverCapability) {
        final Intent intent = new Intent(context, DeviceSettingsDisplayScreensaverAppActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        intent.putExtra("EXTRA_SCREENSAVER_INFO", screensaver);
        intent.putExtra("EXTRA_SCREEN_SAVER_CAPABILITY", screenSaverCapability);
        // Copied into an ArrayList because handleIntent reads it back with
        // getParcelableArrayListExtra.
        intent.putExtra("EXTRA_APP_LIST", CollectionUtils.toArrayList(apps));

        return intent;
    }

    /**
     * Walks the apps in list order and, for each app, checks the package name and then every
     * widget uuid before moving to the next app, so the first app matching either way wins. For
     * example, with identifier "w1", an earlier app owning a widget with uuid "w1" is returned
     * even if a later app has package "w1". A null or empty identifier gives null.
     */
    private DeviceApp findAppByIdentifier(final String identifier) {
        if (TextUtils.isEmpty(identifier)) {
            return null;
        }

        DeviceApp app;
        List<DeviceAppWidget> widgets;

        // Match by package name, then by widget uuid
        for (int i = 0; i < mApps.size(); i++) {
            app = (DeviceApp) mApps.get(i);
            if (Objects.equals(identifier, app.getPackageName())) {
                return app;
            }
            if ((widgets = app.getWidgets()) != null) {
                for (int j = 0; j < widgets.size(); j++) {
                    if (identifier.equals(widgets.get(j).getUuid())) {
                        return app;
                    }
                }
            }
        }
        return null;
    }

    private void trackAppChange() {
        // Track if app was changed
        final DeviceApp selectedApp = findAppByIdentifier(mScreensaver.getWidget());
        if (selectedApp != null) {
            AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(this),
                    "Device Settings",
                    "Screensaver App Change",
                    selectedApp.getPackageName());
        }
    }

    private void handleIntent(final Intent intent) {
        mScreensaver = intent.getParcelableExtra("EXTRA_SCREENSAVER_INFO");
        if (mScreensaver == null) {
            throw new IllegalArgumentException("EXTRA_SCREENSAVER_INFO is null");
        }

        // A missing extra fails fast, but an extra that is present with a null value is accepted
        // and leaves mApps null.
        if (!intent.hasExtra("EXTRA_APP_LIST")) {
            throw new IllegalArgumentException("EXTRA_APP_LIST extra must be set");
        }
        mApps = intent.getParcelableArrayListExtra("EXTRA_APP_LIST");
        // Defaults to false when the extra is absent.
        mScreenSaverCapability = intent.getBooleanExtra("EXTRA_SCREEN_SAVER_CAPABILITY", false);
    }

    @Override
    public void setScreensaverInfo(final DeviceInfoScreensaver screensaver) {
        mScreensaver = screensaver;
        // Called by the fragment after each selection, so the activity's copy always follows the
        // latest tap.
        mIsUserInitiated = true;
    }

    @Override
    public String getGAScreenName() {
        return "Device Settings Screensaver App";
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        final Intent parentIntent = super.getSupportParentActivityIntent();
        // The new settings ride on the parent intent only after a user choice; otherwise the
        // parent intent is returned unchanged.
        if (parentIntent != null && mIsUserInitiated) {
            trackAppChange();
            parentIntent.putExtra("EXTRA_SCREENSAVER_INFO", mScreensaver);
        }

        return parentIntent;
    }

    @Override
    public void onBackPressed() {
        if (mIsUserInitiated) {
            trackAppChange();

            // RESULT_OK with the settings must be set before super.onBackPressed finishes the
            // activity; without a choice no result is set.
            final Intent resultIntent = new Intent();
            resultIntent.putExtra("EXTRA_SCREENSAVER_INFO", mScreensaver);
            setResult(Activity.RESULT_OK, resultIntent);
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // setIntent comes first so that getIntent, used by handleIntent and later lookups, returns
        // the new extras.
        setIntent(intent);

        handleIntent(getIntent());
    }

    @Override
    protected Bundle createFragmentArguments(final AccountVO accountVO, final DeviceVO deviceVO) {
        return DeviceSettingsDisplayScreensaverAppFragment.createArguments(accountVO, deviceVO, mScreensaver, mApps, mScreenSaverCapability);
    }

    @Override
    protected Class getFragmentClass() {
        return DeviceSettingsDisplayScreensaverAppFragment.class;
    }
}
