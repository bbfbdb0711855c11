/*
 * Loads the device's notification filter on a background AsyncTask and turns it into the list of
 * supported apps on this phone. It shows them in a RecyclerView, where tapping a row sends an
 * enable or disable request for that app. onDeviceChanged and onResume start the load through
 * reloadFilter, and onAccountChanged starts it directly. Each task kind is tracked in one field,
 * and every start cancels an unfinished task of the same kind first; onDestroy cancels all three.
 * After a load or a toggle succeeds, the notifications summary is refreshed from supportedApps.
 */
package notifications.filter.ui;

import app.util.NotificationsSummaryUtils;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.notifications.NotificationsFilter;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.device.settings.BaseDeviceSettingsFragment;

import java.security.cert.CertificateException;
import java.util.List;

/**
 * Device settings screen that lists apps whose notifications the device can filter. The filter is
 * loaded through JalvaZo.Bluetooth.NotificationFilter, and each app is turned on or off by
 * tapping its row.
 */
public class NotificationsFilterFragment extends BaseDeviceSettingsFragment
{
    /**
     * Last account seen by onAccountChanged; it is read only there, to skip a reload when an equal
     * account is delivered again.
     */
    private AccountVO account;
    private NotificationsFilter cachedFilter;
    /**
     * Filter from the latest successful load, or restored from saved state in onCreate;
     * loadSupportedApps does nothing while it is null.
     */
    private NotificationsFilter filter;
    /**
     * Device last passed to reloadFilter; onResume reloads only once this has been set.
     */
    private DeviceVO device;
    /**
     * Apps from the current filter that are present on this phone; the same list instance is
     * handed to the adapter, so setAppEnabled changes in place what the rows show.
     */
    private List supportedApps;
    private RecyclerView recyclerView;

    /**
     * One field per task kind; a new start overwrites the field only after the unfinished previous
     * task of that kind has been cancelled.
     */
    private LoadFilterTask loadTask;
    private EnableAppTask enableTask;
    private DisableAppTask disableTask;

    /**
     * Needs an attached activity, a loaded filter and a device, so the call from onViewCreated
     * does nothing before the first load finishes, and handleResult calls it again once data
     * arrives.
     */
    private void loadSupportedApps() {
        BaseActivity activity = getBaseActivity();
        DeviceVO device = getDevice();
        if (activity != null && this.filter != null && device != null) {
            showContent();
            this.recyclerView = (RecyclerView) getBaseActivity().findViewById(R.id.filter_items_list);
            PackageManager packageManager = getBaseActivity().getPackageManager();
            this.supportedApps = this.filter.getSupportedAppsOnDevice(packageManager, getResources());
            this.recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity().getBaseContext()));
            // 1 is the vertical orientation constant, which puts a divider between stacked rows.
            this.recyclerView.addItemDecoration(new DividerItemDecoration(getBaseActivity().getBaseContext(), 1));
            this.recyclerView.setHasFixedSize(true);
            // The PackageManager is also given to the adapter so each row can load its app icon.
            SupportedAppsAdapter adapter = new SupportedAppsAdapter(packageManager, this.supportedApps);
            this.recyclerView.setAdapter(adapter);
            // The listener is set after setAdapter; until then the holders see a null listener and
            // ignore taps.
            adapter.setListener((view, position, app) -> {
                onAppClicked(view, position, app);
            });
        }
    }

    /**
     * cancel(true) interrupts the worker and makes AsyncTask call onCancelled instead of
     * onPostExecute, so a cancelled task never reaches its result handler or touches the fragment
     * after onDestroy.
     */
    private void cancelTasks() {
        cancelLoadTask();
        cancelDisableTask();
        cancelEnableTask();
    }

    private void cancelLoadTask()
    {
        if ((this.loadTask != null) && (this.loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            this.loadTask.cancel(true);
        }
    }

    private void cancelDisableTask() {
        if ((this.disableTask != null) && (this.disableTask.getStatus() != AsyncTask.Status.FINISHED)) {
            this.disableTask.cancel(true);
        }
    }

    private void cancelEnableTask() {
        if ((this.enableTask != null) && (this.enableTask.getStatus() != AsyncTask.Status.FINISHED)) {
            this.enableTask.cancel(true);
        }
    }

    /**
     * Callers cancel the previous load first. THREAD_POOL_EXECUTOR lets the load run alongside
     * toggle tasks instead of queuing behind them on the default serial executor.
     */
    private void startLoadTask(BaseActivity activity, AccountVO account, DeviceVO device) {
        this.loadTask = new LoadFilterTask(activity, account, device);
        this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Returns silently when the account, activity or device is missing, so the tap has no effect.
     * Only the previous disable task is cancelled, even if it was for another app; enable tasks
     * are left running.
     */
    private void startDisableTask(NotificationsFilter.SupportedApp app) {
        AccountVO account = getAccount();
        BaseActivity activity = getBaseActivity();
        DeviceVO device = getDevice();
        if (account == null || activity == null || device == null) {
            return;
        }
        cancelDisableTask();
        this.disableTask = new DisableAppTask(activity, account, device, app);
        this.disableTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void startEnableTask(NotificationsFilter.SupportedApp app) {
        AccountVO account = getAccount();
        BaseActivity activity = getBaseActivity();
        DeviceVO device = getDevice();
        if (account == null || activity == null || device == null) {
            return;
        }
        cancelEnableTask();
        this.enableTask = new EnableAppTask(activity, account, device, app);
        this.enableTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * The request is chosen from the app's current state. The state itself changes only when the
     * task succeeds, in setAppEnabled, so a failed request leaves supportedApps as it was.
     */
    private void onAppClicked(View view, int position, NotificationsFilter.SupportedApp app) {
        if (app.isEnabled()) {
            startDisableTask(app);
        } else {
            startEnableTask(app);
        }
    }
    
    /**
     * Records the device so onResume can reload later, then restarts the load; if the account or
     * activity is not available yet, only the device is recorded. The argument must be non-null
     * because equals is called on it.
     */
    private void reloadFilter(DeviceVO device) {
        if (!device.equals(this.device)) {
            this.device = device;
        }
        
        AccountVO account = getAccount();
        BaseActivity activity = getBaseActivity();
        if (account == null || activity == null) {
            return;
        }

        cancelLoadTask();
        startLoadTask(activity, account, device);
    }

    /**
     * Passes the current app states to the summary helper, with whatever getDevice and
     * getBaseActivity return at that moment.
     */
    private void applySettingsAfterTask() {
        DeviceVO device = getDevice();
        BaseActivity activity = getBaseActivity();
        NotificationsSummaryUtils.updateNotificationsSummary(this.supportedApps, device, activity);
    }

    /**
     * Rows are matched by equals, not identity, because the app instance comes from the request
     * result rather than from the list. Every equal entry is updated before the whole list is
     * redrawn.
     */
    private void setAppEnabled(NotificationsFilter.SupportedApp app, boolean enabled) {
        for (NotificationsFilter.SupportedApp it: (List<NotificationsFilter.SupportedApp>) this.supportedApps) {
            if (it.equals(app)) {
                it.setEnabled(enabled);
            }
        }
        this.recyclerView.getAdapter().notifyDataSetChanged();
        applySettingsAfterTask();
    }

    /**
     * Sends deleteFilter for one app off the main thread. Back on the main thread it records the
     * elapsed time, then either shows the error or marks the app disabled. The activity, account
     * and device are captured at construction, so later changes in the fragment do not affect a
     * running request.
     */
    private final class DisableAppTask extends AsyncTask
    {
        private final BaseActivity activity;
        private final AccountVO account;
        private final DeviceVO device;
        private final NotificationsFilter.SupportedApp app;
        /**
         * Set in onPreExecute and read in the result handler, so the timing covers the background
         * request.
         */
        private long startTime;

        DisableAppTask(BaseActivity activityParam, AccountVO accountParam, DeviceVO deviceParam, NotificationsFilter.SupportedApp appParam) {
            this.activity = activityParam;
            this.account = accountParam;
            this.device = deviceParam;
            this.app = appParam;
        }

        /**
         * A CertificateException thrown while building the client or sending the request is
         * wrapped in a RequestResult, so success and failure both reach handleDisableResult the
         * same way.
         */
        protected RequestResult disableAppInBackground(Void... params) {
            try {
                return JalvaZo.Bluetooth.NotificationFilter.deleteFilter(this.activity, ApiClientFactory.getInstance(this.activity).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT, this.account, this.device, this.app);
            } catch (CertificateException e) {
                return new RequestResult(e);
            }
        }

        protected void handleDisableResult(RequestResult requestResult) {
            AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(this.activity), this.activity.getGAScreenName(), "Screen Load", SystemClock.uptimeMillis() - this.startTime);
            if (requestResult.exception != null) {
                NotificationsFilterFragment.this.showError(requestResult.exception);
                return;
            }
            // The app taken from the result, not the one captured at construction, is the one
            // marked disabled.
            NotificationsFilterFragment.this.setAppEnabled((NotificationsFilter.SupportedApp) requestResult.result, false);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The raw AsyncTask passes an Object array; the cast to Void[] holds because every
            // start passes new Void[0].
            return disableAppInBackground((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleDisableResult((RequestResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.startTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Same flow as DisableAppTask, but it calls enableFilter and marks the app enabled on success.
     */
    private final class EnableAppTask extends AsyncTask
    {
        private final BaseActivity activity;
        private final AccountVO account;
        private final DeviceVO device;
        private final NotificationsFilter.SupportedApp app;
        private long startTime;

        EnableAppTask(BaseActivity activityParam, AccountVO accountParam, DeviceVO deviceParam, NotificationsFilter.SupportedApp appParam) {
            this.activity = activityParam;
            this.account = accountParam;
            this.device = deviceParam;
            this.app = appParam;
        }

        protected RequestResult enableAppInBackground(Void... params) {
            try {
                return JalvaZo.Bluetooth.NotificationFilter.enableFilter(this.activity, ApiClientFactory.getInstance(this.activity).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT, this.account, this.device, this.app);
            } catch (CertificateException e) {
                return new RequestResult(e);
            }
        }

        protected void handleEnableResult(RequestResult requestResult) {
            AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(this.activity), this.activity.getGAScreenName(), "Screen Load", SystemClock.uptimeMillis() - this.startTime);
            if (requestResult.exception != null) {
                NotificationsFilterFragment.this.showError(requestResult.exception);
                return;
            }
            NotificationsFilterFragment.this.setAppEnabled((NotificationsFilter.SupportedApp) requestResult.result, true);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return enableAppInBackground((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleEnableResult((RequestResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.startTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Fetches the whole filter for one account and device; on success it stores the filter and
     * rebuilds the list.
     */
    private final class LoadFilterTask extends AsyncTask
    {
        private final BaseActivity activity;
        private final AccountVO account;
        private final DeviceVO device;
        private long startTime;

        LoadFilterTask(BaseActivity baseActivity, AccountVO accountParam, DeviceVO deviceParam) {
            this.activity = baseActivity;
            this.account = accountParam;
            this.device = deviceParam;
        }

        protected RequestResult fetchFilter(Void... params) {
            try {
                return JalvaZo.Bluetooth.NotificationFilter.getFilter(this.activity, ApiClientFactory.getInstance(this.activity)
                        .getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, this.account, this.device);
            } catch (CertificateException e) {
                return new RequestResult(e);
            }
        }

        protected void handleResult(RequestResult requestResult) {
            AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(this.activity), this.activity.getGAScreenName(), "Screen Load", SystemClock.uptimeMillis() - this.startTime);
            if (requestResult.exception != null) {
                NotificationsFilterFragment.this.showError(requestResult.exception);
                return;
            }
            // filter is replaced only when the result differs by equals, so an equal result keeps
            // the existing instance.
            if (!((NotificationsFilter) requestResult.result).equals(filter)) {
                filter = (NotificationsFilter) requestResult.result;
            }
            // Rebuild the list when the loaded filter differs from the cached one
            if (!((NotificationsFilter) requestResult.result).equals(cachedFilter)) {
                NotificationsFilterFragment.this.loadSupportedApps();
                // Runs after loadSupportedApps so the summary is built from the freshly rebuilt
                // supportedApps.
                NotificationsFilterFragment.this.applySettingsAfterTask();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchFilter((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((RequestResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.startTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A filter saved by onSaveInstanceState is restored before super.onCreate. The first
        // loadSupportedApps in onViewCreated can then show it without waiting for a load, provided
        // getDevice already returns a device.
        if (savedInstanceState != null) {
            // Same key that onSaveInstanceState writes.
            this.filter = savedInstanceState.getParcelable(".state.DEVICE_INFO");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications_filter, container, false);
        // The loading view is attached into its placeholder layout, while the root is returned
        // unattached for the framework to add.
        inflater.inflate(R.layout.view_loading, (ViewGroup) view.findViewById(R.id.notification_filter_loading_layout), true);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTasks();
    }

    @Override
    public void onResume() {
        super.onResume();
        // device stays null until onDeviceChanged delivers one. After that, each resume reloads the filter.
        if (this.device != null) {
            reloadFilter(this.device);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(".state.DEVICE_INFO", this.filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadSupportedApps();
    }

    @Override
    public void onAccountChanged(AccountVO accountVO) {
        super.onAccountChanged(accountVO);
        // Reloads only when a different account arrives. The account is recorded even when the
        // load cannot start yet, so a later equal delivery will not retry.
        if (!accountVO.equals(this.account)) {
            this.account = accountVO;

            DeviceVO device = getDevice();
            BaseActivity activity = getBaseActivity();
            if (activity == null || device == null) {
                return;
            }
            cancelLoadTask();
            startLoadTask(activity, accountVO, device);
        }
    }

    @Override
    public void onDeviceChanged(DeviceVO deviceVO) {
        super.onDeviceChanged(deviceVO);
        // Every device callback restarts the load, even when the device is unchanged.
        reloadFilter(deviceVO);
    }
}
