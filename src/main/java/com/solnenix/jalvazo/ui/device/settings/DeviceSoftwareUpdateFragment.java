/*
 * Shows a device's installed software version, or the details of an available update, and lets the
 * user start that update. Account or device changes call restartLoading, which starts a
 * device-info request and a software-update check in parallel. A changed device-info result goes
 * through onDeviceInfoLoaded: with no update it binds the current version, otherwise
 * UpdateInfoTask fetches the release details, and bindUpdateViews renders them. Every device-info
 * result schedules another request five seconds later through UpdateHandler, so the screen keeps
 * polling until onDestroy. A click hands the update to DeviceSettingsService, whose finish
 * broadcast reaches mUpdateReceiver.
 */
package com.solnenix.jalvazo.ui.device.settings;

import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoBattery;
import com.solnenix.jalvazo.model.device.DeviceInfoInfo;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.web.SoftwareUpdateInfo;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.MessageDialogFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;

public final class DeviceSoftwareUpdateFragment extends BaseDeviceSettingsFragment {

    /**
     * Label in mActionAnimator's child 1, switched between the "updating" and "update" strings by
     * the click listener and bindUpdateViews.
     */
    private TextView mActionText;

    /**
     * Child 0 holds the installed-version status text and child 1 holds the update details
     * (version, date, changelog).
     */
    private ViewAnimator mUpdateAnimator;

    /**
     * Child 1 is shown for an idle or in-progress update, and child 0 for the "ready" status or
     * after a failed request.
     */
    private ViewAnimator mActionAnimator;

    private TextView mStatusText;



    private TextView mVersionText;

    private TextView mDateText;

    private TextView mChangelogText;

    /**
     * Holds only the most recently started device-info task, so cancelDeviceInfoTask can reach no
     * earlier one.
     */
    private DeviceInfoTask mDeviceInfoTask;

    /**
     * Last device info received. It is replaced only when a new result differs by equals, and is
     * kept across recreation through the saved-state bundle.
     */
    private DeviceInfo mDeviceInfo;

    /**
     * Stays true until the first device-info result, so only that first load shows an error and
     * sends a timing event.
     */
    private boolean mInitialLoad = true;

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that constructs the
     * fragment.
     */
    private final UpdateHandler mHandler = new UpdateHandler(this);

    private UpdateInfoTask mUpdateTask;

    /**
     * Release details for the update named in mDeviceInfo. They are cleared whenever the device
     * info changes, so they are fetched again for the new state.
     */
    private SoftwareUpdateInfo mUpdateInfo;

    /**
     * Software-update check started on every restartLoading.
     */
    private UpdateDeviceTask mSettingsTask;

    private LocalBroadcastManager mBroadcastManager;

    private final View.OnClickListener mUpdateClickListener = new View.OnClickListener() {

        // True only when a battery section exists, reports itself available and its state equals
        // exactly "Discharging". A null state yields false because equals is called on the
        // literal.
        private boolean isBatteryDischarging(final DeviceInfo deviceInfo) {
            final DeviceInfoBattery batteryInfo = deviceInfo.getBattery();
            return ((batteryInfo != null) && batteryInfo.isAvailable() && "Discharging".equals(batteryInfo.getState()));
        }

        @Override
        public void onClick(final View v) {
            // The cast throws ClassCastException if the fragment is hosted by any other activity
            // type.
            final DeviceSettingsSoftwareUpdateActivity a = (DeviceSettingsSoftwareUpdateActivity) getActivity();
            final DeviceInfo deviceInfo = mDeviceInfo;
            final AccountVO user = getAccount();
            final DeviceVO device = getDevice();
            // Clicks made before device info arrives, or while detached, are ignored without
            // feedback.
            if ((a == null) || (deviceInfo == null) || (user == null) || (device == null)) {
                return;
            }
            // The update is refused on a discharging battery, and only a long toast explains why.
            if (isBatteryDischarging(deviceInfo)) {
                ToastHelper.getInstance().showToast(a, R.string.toast_battery_discharging, Toast.LENGTH_LONG);
                return;
            }
            // Marks the request on the activity; mUpdateReceiver clears the mark if the request
            // fails.
            a.setUpdateRequested();
            mActionText.setText(R.string.device_settings_sw_updating);
            // Switches to the "updating" label at once instead of waiting for the next poll to
            // report the status.
            ViewUtils.setDisplayedChildIfChanged(mActionAnimator, 1);

            // The outcome arrives later as the local broadcast that mUpdateReceiver handles.
            DeviceSettingsService.startSoftwareUpdate(a, user, device);
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives finish broadcasts for
     * the whole lifetime of the fragment, not just while the view is visible.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final DeviceSettingsSoftwareUpdateActivity a = (DeviceSettingsSoftwareUpdateActivity) getActivity();
            final DeviceVO device = getDevice();
            if (a == null) {
                return;
            }
            // A missing exception extra means the request succeeded.
            final Exception e = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
            if (e == null) {
                // On success, a dialog naming the device links to the home activity intent; with
                // no device, nothing is shown.
                if (device != null) {
                    MessageDialogFragment.showWithIntent(
                            a,
                            a.getString(R.string.device_settings_sw_update_toast, device.name),
                            a.getHomeActivityIntent());
                }
            } else {
                // On failure, the action view is reverted to child 0 and the request mark is
                // dropped before the error is reported.
                ViewUtils.setDisplayedChildIfChanged(mActionAnimator, 0);
                a.clearUpdateRequested();
                // An IOException with a known device gets a device-specific dialog. Any other
                // failure gets a generic alert, shown only while the activity isn't finishing.
                if ((e instanceof IOException) && (device != null)) {
                    MessageDialogFragment.showWithIntent(
                            a,
                            a.getString(R.string.device_updating_failed, device.name),
                            a.getHomeActivityIntent());
                } else if (!a.isFinishing()) {
                    new AlertDialog.Builder(a)
                            .setMessage(R.string.error_wrong_something)
                            .show();
                }
            }
        }
    };

    @Override
    protected void addContentView(final LayoutInflater inflater, final ViewGroup contentHolder,
            final View headerView) {
        // Inflated with a null root and then added to contentHolder explicitly. Because of the
        // null root, the XML root's layout params are not applied during inflation.
        final View contentView = inflater.inflate(R.layout.device_settings_software_update_container, null, false);
        mUpdateAnimator = (ViewAnimator) contentView.findViewById(R.id.update_animator);
        mActionAnimator = (ViewAnimator) contentView.findViewById(R.id.action_animator);
        mActionText = (TextView) contentView.findViewById(R.id.action_text);
        mStatusText = (TextView) contentView.findViewById(R.id.status_text);
        mVersionText = (TextView) contentView.findViewById(R.id.version);
        mDateText = (TextView) contentView.findViewById(R.id.version_date);
        mChangelogText = (TextView) contentView.findViewById(R.id.changelog);
        contentView.findViewById(R.id.update_button).setOnClickListener(mUpdateClickListener);
        contentHolder.addView(contentView);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens here rather than in a view callback, pairing with the unregister
        // call in onDestroy.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(
                mUpdateReceiver,
                new IntentFilter("com.solnenix.jalvazo.services.ACTION_DEVICE_SOFTWARE_UPDATE_REQUEST_FINISHED"));
        // Restoring both models lets onViewCreated render immediately after recreation, before any
        // new request returns.
        if (savedInstanceState != null) {
            mDeviceInfo = savedInstanceState.getParcelable("EXTRA_DEVICE_INFO");
            mUpdateInfo = savedInstanceState.getParcelable("EXTRA_UPDATE_INFO");
        }
    }

    @Override
    public void onDestroy() {
        // The pending refresh message is removed and the running tasks are cancelled. A cancelled
        // AsyncTask skips onPostExecute, so handleDeviceInfo cannot schedule another poll after
        // this point.
        super.onDestroy();
        cancelSettingsTask();
        mHandler.removeCallbacksAndMessages(null);
        cancelDeviceInfoTask();
        cancelUpdateInfoTask();
        mBroadcastManager.unregisterReceiver(mUpdateReceiver);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("EXTRA_DEVICE_INFO", mDeviceInfo);
        outState.putParcelable("EXTRA_UPDATE_INFO", mUpdateInfo);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With nothing loaded or restored yet, bindUpdateViews returns early and the view stays as
        // inflated.
        bindUpdateViews();
    }

    @Override
    public void onAccountChanged(final AccountVO account) {
        super.onAccountChanged(account);
        final DeviceVO device = getDevice();
        if (device != null) {
            restartLoading(account, device);
        }
    }

    @Override
    public void onDeviceChanged(final DeviceVO device) {
        super.onDeviceChanged(device);
        final AccountVO account = getAccount();
        if (account != null) {
            restartLoading(account, device);
        }
    }

    /**
     * Runs right after handleDeviceInfo stores a new mDeviceInfo and clears mUpdateInfo. An
     * advertised update therefore always starts UpdateInfoTask when the user and activity exist.
     * If they don't, no content is shown from here.
     */
    void onDeviceInfoLoaded() {

        final AccountVO user = getAccount();
        final BaseActivity a = getBaseActivity();
        DeviceInfoInfo.UpdateAvailable update;
        final DeviceInfoInfo deviceInfo = mDeviceInfo.getInfo();
        if (deviceInfo == null) {
            update = null;
        } else {
            update = deviceInfo.getUpdateAvailable();
        }
        // With no update advertised, the installed version is shown straight away.
        if (update == null) {
            bindUpdateViews();
            showContent();
        } else {
            if ((user != null) && (mUpdateInfo == null) && (a != null)) {
                startUpdateInfoTask(a, user, update);
            }
        }
    }

    /**
     * Returns early, without calling showContent, when the activity, device info or its info
     * section is missing.
     */
    private void bindUpdateViews() {
        final Context c = getActivity();
        if (c == null) {
            return;
        }
        final DeviceInfo deviceInfo = mDeviceInfo;
        if (deviceInfo == null) {
            return;
        }
        final DeviceInfoInfo info = deviceInfo.getInfo();
        if (info == null) {
            return;
        }
        final DeviceInfoInfo.UpdateAvailable update = info.getUpdateAvailable();
        final SoftwareUpdateInfo updateInfo = mUpdateInfo;
        // Without both the update flag and its fetched details, for example while UpdateInfoTask
        // is still running, the installed version is shown.
        if ((update == null) || (updateInfo == null)) {
            mStatusText.setText(getString(R.string.device_settings_sw_version, info.getSoftwareVersion()));
            ViewUtils.setDisplayedChildIfChanged(mUpdateAnimator, 0);
        } else {
            mVersionText.setText(c.getString(R.string.version_number, updateInfo.getVersion()));
            // Formats the creation date with the date format for the user's locale and settings.
            mDateText.setText(DateFormat.getDateFormat(c).format(updateInfo.getCreatedAtAsDate()));
            mChangelogText.setText(updateInfo.getChangelog());
            ViewUtils.setDisplayedChildIfChanged(mUpdateAnimator, 1);

            // A null status counts as "idle" because switching on a null String throws
            // NullPointerException.
            String status = update.getStatus();
            if (status == null) {
                status = "idle";
            }
            int statusNumber;
            // The string is mapped to a number and the number to an action. For example,
            // "downloading" maps to 3 and falls to the default branch, which shows the "update"
            // label in child 1. An unknown status maps to -1 and behaves the same way. Only
            // "ready" shows child 0.
            switch (status) {
                case "updating":
                    statusNumber = 0;
                    break;
                case "ready":
                    statusNumber = 1;
                    break;
                case "idle":
                    statusNumber = 2;
                    break;
                case "downloading":
                    statusNumber = 3;
                    break;
                case "validating":
                    statusNumber = 4;
                    break;
                default:
                    statusNumber = -1;
                    break;
            }
            switch (statusNumber) {
                case 0:
                    mActionText.setText(R.string.device_settings_sw_updating);
                    ViewUtils.setDisplayedChildIfChanged(mActionAnimator, 1);
                    break;
                case 1:
                    ViewUtils.setDisplayedChildIfChanged(mActionAnimator, 0);
                    break;
                default:
                    mActionText.setText(R.string.button_update);
                    ViewUtils.setDisplayedChildIfChanged(mActionAnimator, 1);
                    break;
            }
        }
        showContent();
    }

    /**
     * The polling entry point: unlike restartLoading, it refetches only device info and does not
     * repeat the software-update check.
     */
    private void restartDeviceInfoTask() {
        final AccountVO account = getAccount();
        final DeviceVO device = getDevice();
        final BaseActivity a = getBaseActivity();
        if ((account == null) || (device == null) || (a == null)) {
            return;
        }
        cancelDeviceInfoTask();
        startDeviceInfoTask(a, account, device);
    }

    /**
     * cancel(true) may interrupt the worker thread. A task that is already finished is left alone.
     */
    private void cancelDeviceInfoTask() {
        final DeviceInfoTask task = mDeviceInfoTask;
        if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
            task.cancel(true);
        }
    }

    private void cancelSettingsTask() {
        final UpdateDeviceTask task = mSettingsTask;
        if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
            task.cancel(true);
        }
    }

    private void cancelUpdateInfoTask() {
        final UpdateInfoTask task = mUpdateTask;
        if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
            task.cancel(true);
        }
    }

    /**
     * THREAD_POOL_EXECUTOR lets this task run beside the other tasks instead of queueing behind
     * them on the serial default executor.
     */
    private void startDeviceInfoTask(
            final BaseActivity context,
            final AccountVO account,
            final DeviceVO device) {
        final DeviceInfoTask task = new DeviceInfoTask(context, account, device);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mDeviceInfoTask = task;
    }

    /**
     * Uses the current activity rather than a passed context and does nothing while detached.
     */
    private void startSettingsTask(final AccountVO user, final DeviceVO device) {
        final Activity a = getActivity();
        if (a == null) {
            return;
        }
        final UpdateDeviceTask task = new UpdateDeviceTask(a, user, device);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mSettingsTask = task;
    }

    private void startUpdateInfoTask(
            final BaseActivity context,
            final AccountVO account,
            final DeviceInfoInfo.UpdateAvailable updateAvailable) {
        final UpdateInfoTask task = new UpdateInfoTask(context, account, updateAvailable);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mUpdateTask = task;
    }

    /**
     * Only the device-info task is cancelled before the restart. A newer software-update check
     * replaces the reference in mSettingsTask.
     */
    private void restartLoading(final AccountVO account, final DeviceVO device) {
        final BaseActivity a = getBaseActivity();
        if (a == null) {
            return;
        }
        cancelDeviceInfoTask();
        startDeviceInfoTask(a, account, device);
        startSettingsTask(account, device);
    }

    /**
     * Periodically reloads the device info while the fragment is alive.
     */
    private static final class UpdateHandler extends Handler {

        private static final int MSG_REFRESH_DATA = 1;

        private static final long REFRESH_DELAY_MS = 5L * 1000L; // 5 seconds

        /**
         * A weak reference keeps a queued delayed message from holding a destroyed fragment in
         * memory. The raw type requires the cast in handleMessage.
         */
        private final WeakReference fragmentRef;

        UpdateHandler(final DeviceSoftwareUpdateFragment activity) {
            super();
            fragmentRef = new WeakReference<>(activity);
        }

        /**
         * Removing any queued refresh first keeps at most one pending. For example, two results 1
         * s apart produce a single refresh 5 s after the second one.
         */
        void scheduleRefresh() {
            removeMessages(MSG_REFRESH_DATA);
            sendEmptyMessageDelayed(MSG_REFRESH_DATA, REFRESH_DELAY_MS);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_DATA:
                    // If the fragment has been collected, the message does nothing and no further
                    // refresh is scheduled, which ends the loop.
                    final DeviceSoftwareUpdateFragment f =
                            (DeviceSoftwareUpdateFragment) fragmentRef.get();
                    if (f != null) {
                        f.restartDeviceInfoTask();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }

    /**
     * Non-static, so onPostExecute reads and writes the fragment's fields on the main thread.
     */
    private final class DeviceInfoTask extends AsyncTask<Void, Void, RequestResult> {

        private final BaseActivity context;
        private final AccountVO account;
        private final DeviceVO device;

        /**
         * Set in onPreExecute and used once to time the first screen load. uptimeMillis does not
         * advance during deep sleep.
         */
        private long startTime;

        DeviceInfoTask(
                final BaseActivity context,
                final AccountVO account,
                final DeviceVO device) {
            super();
            this.context = context;
            this.account = account;
            this.device = device;
        }

        @Override
        protected RequestResult doInBackground(final Void... params) {
            return fetchDeviceInfo(params);
        }

        @Override
        protected void onPostExecute(final RequestResult result) {
            handleDeviceInfo(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = SystemClock.uptimeMillis();
        }

        /**
         * Asks only for the "battery" and "info" sections, the two parts this fragment reads. A
         * CertificateException is wrapped so that handleDeviceInfo always receives a
         * RequestResult.
         */
        protected RequestResult fetchDeviceInfo(final Void... params) {
            try {
                return JalvaZo.Device.getDeviceInfo(
                        context.getApplicationContext(),
                        ApiClientFactory.getInstance(context).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT, account, device, "battery", "info");
            } catch (final CertificateException e) {
                return new RequestResult<>(e);
            }
        }

        /**
         * Errors after the first load are ignored. Both paths reach scheduleRefresh, so polling
         * continues through failures.
         */
        protected void handleDeviceInfo(final RequestResult result) {
            if (result.exception != null) {
                if (mInitialLoad) {
                    showError(result.exception);
                }
            } else {
                // An unchanged poll neither rebinds nor refetches update details. The first result
                // always differs, because equals against a null mDeviceInfo is false.
                if (!(((DeviceInfo) result.result).equals(mDeviceInfo))) {
                    // Cleared before onDeviceInfoLoaded so that its null check starts a fresh
                    // details fetch.
                    mUpdateInfo = null;
                    mDeviceInfo = (DeviceInfo) result.result;
                    onDeviceInfoLoaded();
                }
            }
            if (mInitialLoad) {
                mInitialLoad = false;
                // Sends the time from onPreExecute to the first result, whether that result
                // succeeded or failed.
                AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(context), context.getGAScreenName(), "Screen Load", SystemClock.uptimeMillis() - startTime);
            }

            // Each result, success or error, queues the next poll five seconds later.
            mHandler.scheduleRefresh();
        }

    }

    /**
     * Fetches release details for the version that the device's update flag names.
     */
    private final class UpdateInfoTask extends AsyncTask<Void, Void, RequestResult> {

        private final BaseActivity context;
        private final AccountVO account;
        private final DeviceInfoInfo.UpdateAvailable updateAvailable;

        UpdateInfoTask(
                final BaseActivity context,
                final AccountVO account,
                final DeviceInfoInfo.UpdateAvailable updateAvailable) {
            super();
            this.context = context;
            this.account = account;
            this.updateAvailable = updateAvailable;
        }

        @Override
        protected RequestResult doInBackground(final Void... params) {
            return fetchUpdateInfo(params);
        }

        @Override
        protected void onPostExecute(final RequestResult result) {
            handleUpdateInfo(result);
        }

        /**
         * Uses the default request factory, whereas the device calls use the plain one.
         */
        protected RequestResult fetchUpdateInfo(final Void... params) {
            try {
                return JalvaZoWeb.Device.getSoftwareUpdateInfo(
                        context, ApiClientFactory.getInstance(context).getDefaultRequestFactory(), account, updateAvailable.getVersion());
            } catch (final CertificateException e) {
                return new RequestResult<>(e);
            }
        }

        /**
         * On error, a dialog is shown unless the activity is finishing, and the views keep their
         * current state.
         */
        protected void handleUpdateInfo(final RequestResult result) {
            if (result.exception != null) {
                if (!context.isFinishing()) {
                    MessageDialogFragment.show(context, context.getText(NetworkUtils.getErrorStringRes(result.exception, false)));
                }
            } else {
                // Rebinds only when the details differ from those already held.
                if (!(((SoftwareUpdateInfo) result.result).equals(mUpdateInfo))) {
                    mUpdateInfo = (SoftwareUpdateInfo) result.result;
                    bindUpdateViews();
                    showContent();
                }
            }
        }


    }

    /**
     * Runs the device's software-update check and returns the caught exception, or null on
     * success.
     */
    private final class UpdateDeviceTask extends AsyncTask<Void, Void, Exception> {

        private final Activity activity;
        private final AccountVO account;
        private final DeviceVO device;

        UpdateDeviceTask(
                final Activity activity,
                final AccountVO account,
                final DeviceVO device) {
            super();
            this.activity = activity;
            this.account = account;
            this.device = device;
        }

        @Override
        protected Exception doInBackground(final Void... params) {
            return applySettings(params);
        }

        /**
         * Only CertificateException and IOException are returned as results; any other exception
         * propagates out of doInBackground.
         */
        protected Exception applySettings(final Void... params) {
            try {
                JalvaZo.Device.softwareUpdateCheck(
                        activity,
                        ApiClientFactory.getInstance(activity).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT, account, device);
                return null;
            } catch (final CertificateException | IOException e) {
                return e;
            }
        }

    }

}
