/*
 * Shows and edits a device's privacy switches (sending statistics and auto-sending crash reports),
 * plus a link to a statistics agreement, depending on firmware checks. LoadPrivacyTask is
 * restarted on every account or device change; it fetches the privacy settings into privacy, and
 * bindPrivacy pushes them into the preferences. When the user toggles a switch, privacy is edited
 * in place, the previous flags are remembered, and DeviceSettingsService is asked to save. The
 * save outcome arrives as a local broadcast, which PrivacyUpdateReceiver uses either to roll back
 * to the remembered flags or to apply the confirmed values. The receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.solnenix.jalvazo.ui.device.settings;

import app.util.VersionChecks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.ConfirmedDevicePrivacy;
import com.solnenix.jalvazo.model.device.DevicePrivacy;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.WebPageOpenActivity;
import com.solnenix.jalvazo.ui.preference.PreferenceCompat;
import com.solnenix.jalvazo.ui.preference.SwitchPreferenceCompat;

import java.security.cert.CertificateException;

public final class DevicePrivacyFragment extends BaseDeviceSettingsFragment
        implements Preference.OnPreferenceChangeListener {

    private LocalBroadcastManager broadcastManager;

    private LoadPrivacyTask loadTask;
    /**
     * The privacy object last bound to the preferences. It is compared with new load results to
     * skip redundant rebinding, and onViewCreated checks it to reveal content after the view is
     * rebuilt.
     */
    private DevicePrivacy displayedPrivacy;
    /**
     * Shared, mutable model: onPreferenceChange edits it in place, a successful load replaces it,
     * and it is saved under "EXTRA_PRIVACY".
     */
    private DevicePrivacy privacy;
    /**
     * A snapshot taken before each user change and restored when the save broadcast reports an
     * exception. Only one pair is kept, so a second toggle before the first save finishes
     * overwrites the earlier snapshot.
     */
    private boolean revertAllowStats;
    private boolean revertAutoSendCrash;

    private SwitchPreferenceCompat statsSwitch;
    private SwitchPreferenceCompat crashSwitch;
    private PreferenceCompat agreementPreference;

    private final PrivacyUpdateReceiver updateReceiver = new PrivacyUpdateReceiver();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Registered before any data arrives, so save outcomes are received for the whole life of
        // the fragment.
        broadcastManager.registerReceiver(updateReceiver, updateReceiver.filter);

        if (savedInstanceState != null)
            privacy = savedInstanceState.getParcelable("EXTRA_PRIVACY");

        addPreferencesFromResource(R.xml.device_settings_privacy);
        crashSwitch = (SwitchPreferenceCompat) findPreference(getText(R.string.S_settings_privacy_auto_send_crash_stats));
        statsSwitch = (SwitchPreferenceCompat) findPreference(getText(R.string.S_settings_privacy_allow_send_stats));
        statsSwitch.setSummary(getString(R.string.S_section_privacy_learn_more_link, ""));
        agreementPreference = (PreferenceCompat) findPreference(getString(R.string.S_settings_privacy_stat_agreement));

        // Binds restored privacy right away; on a fresh start privacy is null and nothing is bound
        // until a load completes.
        bindPrivacy();
    }

    private void bindPrivacy() {
        final Context context = getActivity();
        final DevicePrivacy privacy = this.privacy;
        final DeviceVO device = getDevice();

        if (context != null && privacy != null && device != null) {
            // Firmware passing isFirmware202 shows both switches. Otherwise the stats switch is
            // removed from the screen and only the crash switch remains.
            if (VersionChecks.isFirmware202(device)) {
                boolean statsEnabled = privacy.allowSendStats();
                // The listener is detached around setChecked, so that if setting the value
                // notifies the listener, binding does not reach onPreferenceChange and trigger a
                // save.
                statsSwitch.setOnPreferenceChangeListener(null);
                statsSwitch.setChecked(statsEnabled);
                statsSwitch.setOnPreferenceChangeListener(this);

                // The crash switch is editable only while stats are allowed. When stats are off,
                // its checked state is left as it was instead of being set from privacy.
                crashSwitch.setEnabled(statsEnabled);
                crashSwitch.setOnPreferenceChangeListener(null);
                if (statsEnabled)
                    crashSwitch.setChecked(privacy.autoSendCrash());
                crashSwitch.setOnPreferenceChangeListener(this);
            } else {
                getPreferenceScreen().removePreference(statsSwitch);
                crashSwitch.setOnPreferenceChangeListener(this);
                crashSwitch.setChecked(privacy.autoSendCrash());
            }

            if (VersionChecks.isFirmware208(device)) {
                // The click handler reads the privacy field at click time rather than the captured
                // local, so it opens the agreement URL of the most recently loaded data.
                agreementPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        DevicePrivacy privacy = DevicePrivacyFragment.this.privacy;
                        String webUrl = privacy.getStatsAgreement().getTextUrl();
                        WebPageOpenActivity.startForUrl(context, webUrl);
                        return true;
                    }
                });
            } else {
                getPreferenceScreen().removePreference(agreementPreference);
            }

            displayedPrivacy = privacy;
            showContent();
        }
    }

    private void cancelLoadTask() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
    }

    private void startLoadTask(BaseActivity activity, AccountVO account,
            DeviceVO device) {
        loadTask = new LoadPrivacyTask(activity, account, device);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The null checks cover broadcasts that arrive before the preferences exist or before any
     * privacy data has loaded.
     */
    private void updateStatsSwitch() {
        if (statsSwitch != null && privacy != null)
            statsSwitch.setChecked(privacy.allowSendStats());
    }

    /**
     * A null Boolean means that field was not confirmed. Only the switches are changed here;
     * privacy already holds the user's edit. For example, allowStats=false with autoSendCrash=null
     * turns stats off, disables the crash switch and leaves its checked state alone. With
     * allowStats null, autoSendCrash is unboxed into setChecked.
     */
    private void applyConfirmedPrivacy(ConfirmedDevicePrivacy confirmedPrivacy) {
        Boolean allowStats = confirmedPrivacy.getAllowSendStats();
        Boolean autoSendCrash = confirmedPrivacy.getAutoSendCrash();
        if (allowStats != null) {
            statsSwitch.setChecked(allowStats);
            crashSwitch.setEnabled(allowStats);
            if (autoSendCrash != null)
                crashSwitch.setChecked(autoSendCrash);
        } else {
            crashSwitch.setChecked(autoSendCrash);
        }
    }

    private void updateCrashSwitch() {
        if (crashSwitch != null && privacy != null)
            crashSwitch.setChecked(privacy.autoSendCrash());
    }

    private void savePrivacy() {
        // The request is built from the whole current privacy object, including the field that
        // just changed, and is sent under a fixed tag only when an activity, an account and a
        // device are all present.
        ConfirmedDevicePrivacy updatedPrivacy = new ConfirmedDevicePrivacy(privacy);
        if (getBaseActivity() != null && getAccount() != null && getDevice() != null) {
            DeviceSettingsService.updatePrivacy(getBaseActivity(), "DeviceSettingsPrivacyFragment.SERVICE_TAG_UPDATE_PRIVACY",
                    getAccount(), getDevice(), updatedPrivacy);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLoadTask();
        // Unregistering here matches the registration in onCreate, so no broadcast reaches a
        // destroyed fragment.
        broadcastManager.unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Both listened preferences are switches, so the new value is always a Boolean.
        boolean value = (Boolean) newValue;

        Activity context = getActivity();
        AccountVO account = getAccount();
        DeviceVO device = getDevice();

        // When the fragment is detached or the account or device is missing, it returns false, so
        // the switch keeps its old state and privacy is untouched.
        if (context != null && account != null && device != null) {
            revertAllowStats = privacy.allowSendStats();
            revertAutoSendCrash = privacy.autoSendCrash();
            if (preference.equals(statsSwitch)) {
                privacy.setAllowSendStats(value);
                // Turning stats off also turns crash reporting off in the same save. For example,
                // stats=true, crash=true and the user disables stats gives false/false. Turning
                // stats on leaves crash as it was.
                if (!value)
                    privacy.setAutoSendCrash(value);

                savePrivacy();
                // Returning true lets the switch show the new value at once, before the server
                // answers; the broadcast later confirms it or rolls it back.
                return true;
            } else if (preference.equals(crashSwitch)) {
                privacy.setAutoSendCrash(value);
                savePrivacy();
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("EXTRA_PRIVACY", privacy);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (displayedPrivacy != null)
            showContent();
    }

    @Override
    public void onAccountChanged(AccountVO account) {
        super.onAccountChanged(account);
        DeviceVO device = getDevice();
        BaseActivity activity = getBaseActivity();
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

    private final class PrivacyUpdateReceiver extends BroadcastReceiver {
        final IntentFilter filter;

        private PrivacyUpdateReceiver() {
            filter = new IntentFilter();
            filter.addAction("ACTION_DEVICE_PRIVACY_UPDATE_FINISHED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The presence of this serialized exception decides between the rollback path and the
            // confirmation path.
            Exception exception = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");

            String action = intent.getAction();
            assert action != null;
            //noinspection ConstantConditions,SwitchStatementWithoutDefaultBranch
            switch (action) {
                case "ACTION_DEVICE_PRIVACY_UPDATE_FINISHED":
                    // On failure the model is reverted even when the fragment is detached, so a
                    // later bind or saved state does not keep the rejected values. The switches
                    // are touched only while the fragment is added.
                    if (exception != null) {
                        if (privacy != null) {
                            privacy.setAllowSendStats(revertAllowStats);
                            privacy.setAutoSendCrash(revertAutoSendCrash);
                        }
                        if (isAdded()) {
                            updateCrashSwitch(); // Restore the original state.
                            updateStatsSwitch();
                        }
                    } else {
                        // On success the confirmed values are applied only when privacy has loaded
                        // and the intent carries the confirmed object.
                        if (privacy != null) {
                            ConfirmedDevicePrivacy updatedPrivacy =
                                    intent.getParcelableExtra("EXTRA_DEVICE_PRIVACY_UPDATE_OBJECT");
                            if (updatedPrivacy != null)
                                applyConfirmedPrivacy(updatedPrivacy);
                        }
                    }
                    break;
            }
        }
    }

    private final class LoadPrivacyTask extends AsyncTask<Void, Void, RequestResult<DevicePrivacy>> {

        private final BaseActivity activity;
        private final AccountVO account;
        private final DeviceVO device;
        private long startTime;

        LoadPrivacyTask(BaseActivity activity, AccountVO account,
                DeviceVO device) {
            this.activity = activity;
            this.account = account;
            this.device = device;
        }

        /**
         * Runs on the worker thread. A CertificateException becomes a failed result instead of
         * escaping the task.
         */
        protected RequestResult<DevicePrivacy> loadPrivacy(Void... params) {
            try {
                return JalvaZo.Privacy.getPrivacy(
                        activity,
                        ApiClientFactory.getInstance(activity).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT,
                        account,
                        device
                );
            } catch (CertificateException e) {
                return new RequestResult<>(e);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread just before the background work starts, marking the
            // beginning of the "Screen Load" timing sent from handleResult.
            startTime = SystemClock.uptimeMillis();
        }

        @Override
        protected RequestResult<DevicePrivacy> doInBackground(Void... params) {
            return loadPrivacy(params);
        }

        protected void handleResult(RequestResult<DevicePrivacy> result) {
            String screenName = activity.getGAScreenName();
            // For example, a start at 5000 ms and handling at 5400 ms reports 400 ms, for failures
            // as well as successes.
            long timingMs = SystemClock.uptimeMillis() - startTime;
            AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(activity), screenName, "Screen Load", timingMs);

            Exception exception = result.exception;
            // On failure the error is shown and the currently bound privacy stays as it is.
            if (exception != null) {
                showError(exception);
                return;
            }

            // privacy is replaced only by a different value, and the screen is rebound only when
            // the result differs from what is displayed, which also re-runs the firmware checks
            // and the listener setup.
            if (!result.result.equals(privacy))
                privacy = result.result;

            if (!result.result.equals(displayedPrivacy))
                bindPrivacy();
        }

        @Override
        protected void onPostExecute(RequestResult<DevicePrivacy> result) {
            handleResult(result);
        }
    }

}
