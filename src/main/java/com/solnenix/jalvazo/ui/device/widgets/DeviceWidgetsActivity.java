/*
 * Hosts the widget screen of one device and the toolbar, menu and guide overlay around it. Account
 * and device reach it through base-class callbacks, and whichever of the two arrives last lets
 * showWidgetsFragment add the fragment, exactly once. The fragment drives the rest through the
 * public methods: it shows and finishes the guide, hides the menu or toolbar, and receives changed
 * widget settings that come back through onNewIntent.
 */
package com.solnenix.jalvazo.ui.device.widgets;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.helpers.GuideHelper;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.ui.BaseDeviceActivity;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;
import com.solnenix.jalvazo.ui.device.settings.DeviceSettingsActivity;

/**
 * Shows the widgets of one device. The device is loaded from the id in the intent, and the
 * DeviceWidgetsFragment is added once both the account and the device are known.
 */
public final class DeviceWidgetsActivity extends BaseDeviceActivity {

    private static final String EXTRA_DEVICE_ID = "com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID";
    private static final String EXTRA_DEVICE_NAME = "com.solnenix.jalvazo.extras.EXTRA_DEVICE_NAME";
    private static final String EXTRA_PARENT_CLASS = "com.solnenix.jalvazo.extras.EXTRA_PARENT_CLASS";

    private Toolbar toolbar;
    private GuideHelper guideHelper;
    /**
     * Read in onPrepareOptionsMenu to hide or show every menu item.
     */
    private boolean menuHidden;
    private boolean panelHidden;

    /**
     * Fills the given intent, so a plain start and a new-task start carry the same extras; the
     * parent class is stored as a Serializable Class object.
     */
    private static Intent newIntent(Context context, Intent intent, long deviceId, String deviceName) {
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
        // Up leads back to the device list.
        intent.putExtra(EXTRA_PARENT_CLASS, DeviceListActivity.class);
        return intent;
    }

    public static void start(Activity activity, long deviceId, String deviceName) {
        // Starts on top of the calling activity's task.
        activity.startActivity(newIntent(activity, new Intent(activity, DeviceWidgetsActivity.class), deviceId, deviceName));
    }

    /**
     * Starts the screen as the root of a fresh task, so back does not return to the screens that
     * led here.
     */
    public static void startNewTask(Context context, long deviceId, String deviceName) {
        // makeRestartActivityTask sets FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK, which
        // also lets a non-activity context start it.
        Intent intent = Intent.makeRestartActivityTask(new ComponentName(context, DeviceWidgetsActivity.class));
        context.startActivity(newIntent(context, intent, deviceId, deviceName));
    }

    @Override
    public String getGAScreenName() {
        return "Device Widgets";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_widgets);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        String deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        // A missing name leaves the default title.
        if (deviceName != null) {
            setTitle(deviceName);
        }
        guideHelper = new GuideHelper(findViewById(android.R.id.content), R.id.guide_container);
        guideHelper.setActivity(this);
    }

    @Override
    protected void onDestroy() {
        // The activity reference is cleared before release, so the helper holds none after
        // destruction.
        guideHelper.setActivity(null);
        guideHelper.release();
        super.onDestroy();
    }

    /**
     * A widget setting's screen comes back up to this one instance (singleTop) with the changed setting, if any: the
     * widgets and the open settings take it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Nothing is applied when the intent carries no data or the fragment has not been added
        // yet.
        ActivityWidgetPreference.ActivityPreferenceData data = intent.getParcelableExtra(ActivityWidgetPreference.EXTRA_DATA);
        DeviceWidgetsFragment fragment = (DeviceWidgetsFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (data != null && fragment != null) {
            fragment.applyPreference(data);
        }
    }

    @Override
    public void onAccountLoaded(AccountVO account) {
        super.onAccountLoaded(account);
        // Both this and handleDeviceStateChanged try to add the fragment, because either the
        // account or the device may be known first.
        showWidgetsFragment();
    }

    @Override
    protected void handleDeviceStateChanged(DeviceVO device) {
        super.handleDeviceStateChanged(device);
        showWidgetsFragment();
    }

    /**
     * Adds the fragment once; a restored or already added fragment keeps its own arguments.
     */
    private void showWidgetsFragment() {
        AccountVO account = getAccountVO();
        DeviceVO device = getDevice();
        FragmentManager fm = getSupportFragmentManager();
        // areFragmentTransactionsAllowed keeps the commit from running when it may not, and the
        // lookup by container id finds a fragment restored after recreation, so none is added
        // twice.
        if (account != null && device != null && areFragmentTransactionsAllowed()
                && fm.findFragmentById(R.id.content_frame) == null) {
            Bundle args = new Bundle();
            args.putParcelable(".extras.EXTRA_ACCOUNT", account);
            args.putParcelable(".extras.EXTRA_DEVICE", device);
            DeviceWidgetsFragment fragment = new DeviceWidgetsFragment();
            fragment.setArguments(args);
            fm.beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }

    /**
     * Lets the fragment reach the same helper the activity releases in onDestroy.
     */
    public GuideHelper getGuideHelper() {
        return guideHelper;
    }

    /**
     * Shows the phone guide with the given listener. Returns false when it cannot be shown.
     */
    public boolean showGuideOverlay(GuideHelper.GuideListener listener) {
        // A finishing activity reports false and starts no guide.
        if (isFinishing()) {
            return false;
        }
        guideHelper.setListener(listener);
        guideHelper.setGuideLayoutId(R.layout.guide_view_phone);
        guideHelper.startGuide();
        return true;
    }

    /**
     * Called by the fragment when a guide run has ended.
     */
    public void onGuideFinished() {
        // Only the listener is cleared and the helper released; showGuideOverlay sets a new
        // listener for the next run.
        guideHelper.setListener(null);
        guideHelper.release();
    }

    public void setMenuHidden(boolean hidden) {
        // Rebuilds the menu only when the flag actually changes.
        if (menuHidden != hidden) {
            menuHidden = hidden;
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_widgets, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_device_settings) {
            DeviceSettingsActivity.start(this, getLocalDeviceId());
            return true;
        }
        if (item.getItemId() == R.id.menu_device_schedule) {
            // Consumed even when the fragment is not there yet, in which case nothing happens.
            DeviceWidgetsFragment fragment = (DeviceWidgetsFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                fragment.showSchedule();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the super call and covers every item in the menu, the settings and schedule
        // entries included.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(!menuHidden);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void hideToolbar() {
        // INVISIBLE rather than GONE keeps the toolbar's space, so the layout below does not move.
        toolbar.setVisibility(View.INVISIBLE);
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public boolean isPanelHidden() {
        return panelHidden;
    }

    /**
     * Only the state: the toolbar stays, as it shows the open widget's title and actions.
     */
    public void setPanelHidden(boolean hidden) {
        panelHidden = hidden;
    }
}
