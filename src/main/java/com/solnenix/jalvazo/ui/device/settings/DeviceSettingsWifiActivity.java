/*
 * Shows the Wi-Fi details of one device, lets the user forget the device's network, and lets the
 * user toggle its Wi-Fi indicator. A WifiLoadTask fetches the details in the background and is
 * restarted when the account loads and on each device state change; only the latest task is kept.
 * Forgetting runs through DeviceSettingsService, and ForgetNetworkReceiver picks up the finish
 * broadcast on the local broadcast manager. The forgetting flag blocks back and up navigation
 * until that broadcast arrives. On leaving, saveResult writes the switch state into the DeviceInfo
 * passed in the intent and returns it as the result.
 */
package com.solnenix.jalvazo.ui.device.settings;

import app.util.NetworkUtils;
import app.util.ViewUtils;
import util.Logger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoWifi;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.BaseDeviceActivity;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;
import com.solnenix.jalvazo.ui.widget.ProgressButton;
import com.solnenix.jalvazo.utils.DeviceUtils;

import java.security.cert.CertificateException;

public final class DeviceSettingsWifiActivity extends BaseDeviceActivity implements View.OnClickListener, DialogInterface.OnClickListener
{

    // ==========================================================================
    // Inner classes
    // ==========================================================================

    private final class ForgetNetworkReceiver extends BroadcastReceiver
    {
        /**
         * The filter is built in the constructor, and onCreate registers the receiver with it.
         */
        final IntentFilter filter = new IntentFilter();

        ForgetNetworkReceiver()
        {
            filter.addAction("com.solnenix.jalvazo.services.ACTION_FORGET_NETWORK_FINISHED");
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                case "com.solnenix.jalvazo.services.ACTION_FORGET_NETWORK_FINISHED":
                    // The flag and the spinner are cleared on success and on failure, so
                    // navigation and the button work again either way.
                    forgetting = false;
                    setRefreshing(false);
                    Exception ex = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
                    // With no exception extra the forget succeeded; on failure the activity stays
                    // open with the button still visible.
                    if (ex == null)
                    {
                        if (progressButton != null)
                        {
                            progressButton.setVisibility(View.INVISIBLE);
                        }
                        // Go back to the device list
                        startActivity(Intent.makeRestartActivityTask(new ComponentName(DeviceSettingsWifiActivity.this, DeviceListActivity.class)));
                    }
                    break;
                default:
                    // Only the forget action is in the filter, so any other action is an
                    // unexpected broadcast.
                    throw new RuntimeException("Unexpected broadcast: " + intent.getAction());
            }
        }
    }

    // ==========================================================================
    // Constants
    // ==========================================================================

    private static final String LOG_TAG = "DeviceSettingsWifiActivity";

    private static final String EXTRA_WIFI_INFO = "EXTRA_WIFI_INFO";

    // ==========================================================================
    // Class
    // ==========================================================================

    public static void start(PreferenceFragment callingFragment, int requestCode, long deviceId, DeviceInfo deviceInfo)
    {
        Intent intent = new Intent(callingFragment.getActivity(), DeviceSettingsWifiActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        intent.putExtra("EXTRA_DEVICE_INFO", deviceInfo);
        callingFragment.startActivityForResult(intent, requestCode);
    }

    // ==========================================================================
    // Instance
    // ==========================================================================

    private final ForgetNetworkReceiver receiver = new ForgetNetworkReceiver();

    private ViewAnimator animator;
    private TextView essidText;
    private TextView strengthText;
    private TextView securityText;
    private TextView ipText;
    private LocalBroadcastManager broadcastManager;
    private ProgressButton progressButton;
    /**
     * The task currently loading, if any; startLoadTask replaces it and cancelLoadTask stops it.
     */
    private WifiLoadTask loadTask3;
    private DeviceInfo deviceInfo;
    /**
     * The Wi-Fi data last drawn by updateWifiViews, used by handleResult to skip redrawing
     * unchanged data.
     */
    private DeviceInfoWifi previousWifi;
    /**
     * The most recently loaded Wi-Fi data; it is saved in the instance state and restored in
     * onCreate.
     */
    private DeviceInfoWifi wifiInfo;
    /**
     * True from forgetNetwork until the finish broadcast arrives; while it is true, back and up do
     * not navigate.
     */
    private boolean forgetting;
    /**
     * Spinner state kept apart from the button, so onCreate can apply it once the button exists.
     */
    private boolean refreshing;
    private Switch wifiSwitch;

    @Override
    public String getGAScreenName()
    {
        return "Device Settings Wi-Fi";
    }

    @Override
    protected void showConnectionDialog(DeviceVO newState)
    {
        // Skip connection dialog
    }

    @Override
    protected void handleDeviceStateChanged(DeviceVO newState)
    {
        // Reloads only when the account is known; if it is not yet known, onAccountLoaded starts
        // the load later.
        super.handleDeviceStateChanged(newState);
        AccountVO account = getAccountVO();
        if (account != null)
        {
            startLoadTask(account, newState);
        }
    }

    @Override
    public void onAccountLoaded(AccountVO account)
    {
        // Pairs with handleDeviceStateChanged, so whichever of account and device arrives second
        // triggers the first load.
        super.onAccountLoaded(account);
        DeviceVO device = getDevice();
        if (device != null)
        {
            startLoadTask(account, device);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Always close
        saveResult();
        // The result is already set by saveResult before this check, so the caller gets the switch
        // state even while a forget is in progress.
        if (!forgetting)
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.forgetNetwork:
                showForgetDialog();
                break;
            default:
                Logger.warn(LOG_TAG, "Unhandled View click: " + view);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The views must exist before initWifiSwitch and the restore below look them up.
        setContentView(R.layout.activity_settings_wifi);
        animator = (ViewAnimator) findViewById(R.id.animator);
        essidText = (TextView) findViewById(R.id.essidText);
        strengthText = (TextView) findViewById(R.id.strengthText);
        securityText = (TextView) findViewById(R.id.securityText);
        ipText = (TextView) findViewById(R.id.ipText);
        progressButton = (ProgressButton) findViewById(R.id.forgetNetwork);
        progressButton.setOnClickListener(this);
        progressButton.setRefreshing(refreshing);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(receiver, receiver.filter);

        initWifiSwitch();

        // Restored data is drawn and the content shown at once, without waiting for a new load.
        if (savedInstanceState != null)
        {
            wifiInfo = savedInstanceState.getParcelable(EXTRA_WIFI_INFO);
            if (wifiInfo != null)
            {
                updateWifiViews();
                showAnimatorChild();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // cancel(true) means onPostExecute does not run, so a load that finishes late does not
        // touch this destroyed activity.
        cancelLoadTask();
        // Matches the registration in onCreate.
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Always close
            saveResult();
            if (!forgetting)
            {
                // The intent is null when no parent is declared; otherwise the device id is added
                // so the parent opens for the same device.
                Intent intent = getSupportParentActivityIntent();
                if (intent != null)
                {
                    intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", getLocalDeviceId());
                }
                supportNavigateUpTo(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putParcelable(EXTRA_WIFI_INFO, wifiInfo);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            // Only the positive button forgets the network; cancel does nothing beyond closing the
            // dialog.
            case DialogInterface.BUTTON_POSITIVE:
                forgetNetwork();
                break;
        }
    }

    @Override
    public boolean shouldSSDPListen()
    {
        return false;
    }

    /**
     * Loads the device's Wi-Fi info off the main thread, stores it through DeviceUtils and reports
     * the load time to analytics.
     */
    private final class WifiLoadTask extends AsyncTask<Void, Void, RequestResult<DeviceInfoWifi>>
    {
        private final BaseActivity context;
        private final AccountVO account;
        private final DeviceVO device;
        private long startTime;

        WifiLoadTask(BaseActivity context, AccountVO account, DeviceVO device)
        {
            this.context = context;
            this.account = account;
            this.device = device;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the main thread just before the background work, so the timing below covers
            // the request and its processing.
            startTime = SystemClock.uptimeMillis();
        }

        @Override
        protected RequestResult<DeviceInfoWifi> doInBackground(Void... params)
        {
            RequestResult<DeviceInfoWifi> result;
            try
            {
                result = JalvaZo.Wifi.getWifi(context,
                        ApiClientFactory.getInstance(context).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT, account, device);
            }
            catch (CertificateException ex)
            {
                result = new RequestResult<>(ex);
            }

            if (result.result != null)
            {
                DeviceUtils.updateWifiInfo(context, device, result.result);
            }
            return result;
        }

        @Override
        protected void onPostExecute(RequestResult<DeviceInfoWifi> result)
        {
            handleResult(result);
        }


        private void handleResult(RequestResult<DeviceInfoWifi> result)
        {
            // A null result closes the screen without sending timing.
            if (result == null)
            {
                finish();
                return;
            }

            AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(DeviceSettingsWifiActivity.this),
                    getGAScreenName(), "Screen Load",
                    SystemClock.uptimeMillis() - startTime);

            Exception error = result.exception;
            // On error the views and wifiInfo are left unchanged.
            if (error != null)
            {
                showError(error);
                return;
            }

            if (!result.result.equals(wifiInfo))
            {
                wifiInfo = result.result;
            }
            // For example, on the first load previousWifi is null, so the views are drawn and the
            // content child is shown; an identical later result skips the redraw.
            if (!result.result.equals(previousWifi))
            {
                updateWifiViews();
                showAnimatorChild();
            }
        }
    }

    private void updateWifiViews()
    {
        DeviceInfoWifi wifi = wifiInfo;
        // With no data, every field shows the not-available text.
        if (wifi == null)
        {
            essidText.setText(R.string.device_settings_wifi_na);
            strengthText.setText(R.string.device_settings_wifi_na);
            securityText.setText(R.string.device_settings_wifi_na);
            ipText.setText(R.string.device_settings_wifi_na);
        }
        else
        {
            essidText.setText(wifi.getEssid());

            // The raw strength level is mapped to a SignalStrength bucket, and that bucket's
            // display text is shown.
            DeviceInfoWifi.SignalStrength signalStrength = DeviceInfoWifi.SignalStrength.fromLevel(wifi.getStrength());
            strengthText.setText(signalStrength.displayTextResId);

            String security = wifi.getSecurity();
            securityText.setText(NetworkUtils.getWifiSecurityStringRes(security));

            String ip = wifi.getIp();
            // An empty or null IP shows the not-available text instead of a blank.
            ipText.setText(TextUtils.isEmpty(ip) ? getText(R.string.device_settings_wifi_na) : ip);
        }
        // Recorded even when wifi is null, so a later result that is not null still counts as
        // changed.
        previousWifi = wifi;
    }

    private void cancelLoadTask()
    {
        // Only a task that has not finished is cancelled; the true argument allows its background
        // thread to be interrupted.
        if (loadTask3 != null && loadTask3.getStatus() != AsyncTask.Status.FINISHED)
        {
            loadTask3.cancel(true);
        }
    }

    private void startLoadTask(AccountVO account, DeviceVO device)
    {
        cancelLoadTask();
        loadTask3 = new WifiLoadTask(this, account, device);
        // THREAD_POOL_EXECUTOR runs the task in parallel, not queued behind other AsyncTasks on
        // the default serial executor.
        loadTask3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setWifiIndicatorState(boolean enabled)
    {
        // Sends the new indicator state for the current account and device to
        // DeviceSettingsService.
        DeviceSettingsService.setWifiIndicatorState(this, null, "ACTION_SET_WIFI_INDICATOR_STATE", getAccountVO(),
                getDevice(), enabled);
    }

    private void showForgetDialog()
    {
        DeviceVO device = getDevice();

        // Does nothing when the device is not loaded yet or the activity is closing.
        if (device == null
                || isFinishing())
        {
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.forget_network_dialog_content, device.name))
                .setPositiveButton(R.string.forget_network_dialog_positive, this)
                .setNegativeButton(R.string.cancel, this)
                .show();
    }

    private void forgetNetwork()
    {
        AccountVO account = getAccountVO();
        DeviceVO device = getDevice();
        if (isFinishing() || account == null || device == null)
        {
            return;
        }
        // The spinner and flag are set before the service call, so navigation stays blocked until
        // ForgetNetworkReceiver clears them.
        setRefreshing(true);
        forgetting = true;
        DeviceSettingsService.forgetNetwork(this, "TAG_EXECUTOR_WIFI_FORGET_NETWORK", account, device);
    }

    private void setRefreshing(boolean refreshing)
    {
        this.refreshing = refreshing;
        if (progressButton != null)
        {
            progressButton.setRefreshing(refreshing);
        }
    }

    private void saveResult()
    {
        // The same condition gates initWifiSwitch, so the switch exists whenever it is read here;
        // without indicators no result is set.
        if (deviceInfo != null && deviceInfo.getGuiStatusIndicators() != null)
        {
            deviceInfo.getGuiStatusIndicators().setWifiConnection(wifiSwitch.isChecked());
            setResult(Activity.RESULT_OK, getIntent().putExtra("EXTRA_DEVICE_INFO", deviceInfo));
        }

        finish();

    }

    private void initWifiSwitch()
    {
        deviceInfo = getIntent().getParcelableExtra("EXTRA_DEVICE_INFO");

        // Without status indicators the switch row stays hidden and wifiSwitch stays null.
        if (deviceInfo == null || deviceInfo.getGuiStatusIndicators() == null)
        {
            return;
        }
        findViewById(R.id.disconnectWifiIndicator).setVisibility(View.VISIBLE);
        wifiSwitch = (Switch) findViewById(R.id.wifiSwitch);
        wifiSwitch.setChecked(deviceInfo.getGuiStatusIndicators().getWifiConnection());
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Each toggle is sent to the device right away, and saveResult later also returns
                // the final state to the caller.
                setWifiIndicatorState(wifiSwitch.isChecked());
            }
        });
    }

    private void showAnimatorChild()
    {
        // Shows the animator's child at index 1, the view used once Wi-Fi data is available, and
        // only when it is not already displayed.
        ViewUtils.setDisplayedChildIfChanged(animator, 1);
    }
}
