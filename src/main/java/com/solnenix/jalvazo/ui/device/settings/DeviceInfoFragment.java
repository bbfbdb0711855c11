/*
 * Loads a device's U-Boot and kernel version strings from the server in the background and shows
 * them as preference summaries. A change of account or device cancels any running
 * LoadDeviceInfoTask and starts a new one. When a load finishes, its handleResult stores the data
 * in deviceInfo, and updateVersionSummaries copies it into the two preferences, marks it as
 * displayed and reveals the content. deviceInfo is kept in the saved-instance bundle, so a
 * recreated fragment can show it again in onCreate before any new request finishes.
 */
package com.solnenix.jalvazo.ui.device.settings;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.View;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoWifi;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.utils.DeviceUtils;

import java.security.cert.CertificateException;

public class DeviceInfoFragment extends BaseDeviceSettingsFragment {

    private Preference kernelPreference;
    private Preference ubootPreference;

    private LoadDeviceInfoTask loadTask;
    /**
     * The value last pushed into the preferences. New results are compared against it so that an
     * equal result does not rebind, and onViewCreated checks it to show content again after the
     * view is rebuilt.
     */
    private DeviceInfo displayedDeviceInfo;
    /**
     * The latest fetched data, saved and restored under "EXTRA_DEVICE_INFO".
     */
    private DeviceInfo deviceInfo;

    private void updateVersionSummaries() {
        Activity context = getActivity();
        DeviceInfo deviceInfo = this.deviceInfo;
        DeviceVO device = getDevice();

        // Nothing happens until the fragment is attached, data exists and a device is selected. A
        // null info section still counts as displayed and reveals the content, with the summaries
        // left unchanged.
        if (context != null && deviceInfo != null && device != null) {
            DeviceInfoInfo info = deviceInfo.getInfo();
            if (info != null) {
                ubootPreference.setSummary(info.getUbootVersion());
                kernelPreference.setSummary(info.getKernelVersion());
            }

            displayedDeviceInfo = deviceInfo;
            showContent();
        }
    }


    private void cancelLoadTask() {
        // A finished task is left alone. A cancelled AsyncTask skips onPostExecute, so a
        // superseded or late result never reaches this fragment.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
    }

    private void startLoadTask(BaseActivity activity, AccountVO account,
            DeviceVO device) {
        loadTask = new LoadDeviceInfoTask(activity, account, device);
        // The thread pool executor lets this request run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
            deviceInfo = savedInstanceState.getParcelable("EXTRA_DEVICE_INFO");

        addPreferencesFromResource(R.xml.device_settings_info);
        kernelPreference = findPreference(getText(R.string.S_settings_version_kernel));
        ubootPreference = findPreference(getText(R.string.S_settings_version_uboot));

        // The preferences must be looked up first because this writes to them. It shows restored
        // data at once.
        updateVersionSummaries();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLoadTask();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("EXTRA_DEVICE_INFO", deviceInfo);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (displayedDeviceInfo != null) {
            showContent();
        }
    }

    @Override
    public void onAccountChanged(AccountVO account) {
        super.onAccountChanged(account);
        DeviceVO device = getDevice();
        BaseActivity activity = getBaseActivity();
        // An account change reloads for the current device, and only when both a device and a
        // BaseActivity are available.
        if (device != null && activity != null) {
            cancelLoadTask();
            startLoadTask(activity, account, device);
        }
    }

    @Override
    public void onDeviceChanged(DeviceVO device) {
        super.onDeviceChanged(device);
        AccountVO account = getAccount();
        BaseActivity activity = getBaseActivity();
        if (account != null && activity != null) {
            cancelLoadTask();
            startLoadTask(activity, account, device);
        }
    }

    private final class LoadDeviceInfoTask extends AsyncTask<Void, Void, RequestResult<DeviceInfo>> {

        private final BaseActivity activity;
        private final AccountVO account;
        private final DeviceVO device;
        private long startTime;

        LoadDeviceInfoTask(BaseActivity activity, AccountVO account,
                DeviceVO device) {
            this.activity = activity;
            this.account = account;
            this.device = device;
        }

        /**
         * Runs on the worker thread. A CertificateException is wrapped in a result that carries
         * the exception, so handleResult sees it as a failure.
         */
        protected RequestResult<DeviceInfo> loadDeviceInfo(Void... params) {
            RequestResult<DeviceInfo> result;
            try {
                result = JalvaZo.Device.getDeviceInfo(
                        activity.getApplicationContext(),
                        ApiClientFactory.getInstance(activity).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT,
                        account,
                        device,
                        "info"
                );
            } catch (CertificateException e) {
                result = new RequestResult<>(e);
            }

            // When a Wi-Fi section is present, it is handed to DeviceUtils.updateWifiInfo on the
            // worker thread before the result returns.
            if (result.result != null) { // No exception.
                DeviceInfoWifi wifiInfo = result.result.getWifi();
                if (wifiInfo != null)
                    DeviceUtils.updateWifiInfo(activity, device, wifiInfo);
            }

            return result;
        }

        @Override
        protected RequestResult<DeviceInfo> doInBackground(Void... params) {
            return loadDeviceInfo(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // uptimeMillis is a monotonic clock, so wall-clock changes do not distort the measured
            // load time.
            startTime = SystemClock.uptimeMillis();
        }

        protected void handleResult(RequestResult<DeviceInfo> result) {
            String screenName = activity.getGAScreenName();
            // For example, a start at 10000 ms and handling at 10850 ms sends 850 ms as the
            // "Screen Load" timing, whether the load succeeded or failed.
            long timingMs = SystemClock.uptimeMillis() - startTime;
            AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(activity), screenName, "Screen Load", timingMs);

            Exception exception = result.exception;
            // On failure the error is shown and the existing data and summaries are kept.
            if (exception != null) {
                showError(exception);
                return;
            }

            // With no exception, the stored data is replaced only when it differs, and the
            // summaries are rebuilt only when the result differs from what is shown, so a repeated
            // equal response causes no rebind.
            if (!result.result.equals(deviceInfo))
                deviceInfo = result.result;

            if (!result.result.equals(displayedDeviceInfo))
                updateVersionSummaries();
        }

        @Override
        protected void onPostExecute(RequestResult<DeviceInfo> result) {
            handleResult(result);
        }
    }

}
