/*
 * Preference screen that shows and edits a device's display-text scroll type and scroll speed.
 * Device info reaches the deviceInfo field from saved instance state in onCreate, from the local
 * store when the device changes, and from a background request (DeviceInfoLoadTask) started in
 * onStart or on an account or device change. refreshIfReady is the one place that pushes
 * deviceInfo into the two preferences, reveals the content and notifies the host activity, and it
 * waits until the view, preference screen and device all exist. User edits change deviceInfo in
 * place and are sent to the device through DeviceSettingsService.
 */
package com.solnenix.jalvazo.ui.device.settings;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import app.icons.editor.SeekBarPreference;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.content.DeviceInfoStore;
import com.solnenix.jalvazo.content.DeviceInfoStoreProvider;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoDisplay;
import com.solnenix.jalvazo.model.device.DeviceInfoDisplayText;
import com.solnenix.jalvazo.model.device.DeviceInfoScreensaver;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.preference.DisplayTextScrollTypePreference;

import java.security.cert.CertificateException;
import java.util.List;

public class DeviceSettingsFragment2
		extends BaseDeviceSettingsFragment
		implements Preference.OnPreferenceClickListener,Preference.OnPreferenceChangeListener {

    /**
     * Host activity, cast in onAttach; told each time refreshIfReady applies device info.
     */
    private OnDeviceInfoChangedListener listener;

    /**
     * Both preferences are looked up in initPreferences, so they stay null until onViewCreated has
     * run.
     */
    private DisplayTextScrollTypePreference textScrollTypePreference;
    private SeekBarPreference scrollSpeedPreference;

    /**
     * Latest known info for the current device; null until it is restored, read from the store or
     * loaded. Written by the load task's onPostExecute and by the lifecycle callbacks, all on the
     * main thread.
     */
    private DeviceInfo deviceInfo;

    /**
     * Preference keys read from string resources in onCreate and compared with Preference.getKey
     * in onPreferenceChange.
     */
    private CharSequence scrollTypeKey;
    private CharSequence scrollSpeedKey;


    /**
     * Shows both scroll preferences only when the device reports display text, and removes them
     * otherwise. When the text cannot change speed, the slider is made non-interactive and sits at
     * a speed of 0.5; with a max of 100 that is progress 50.
     */
    private void updateDisplay(DeviceInfo deviceInfo) {
        DeviceInfoDisplay displayInfo = deviceInfo.getDisplay();
        DeviceInfoDisplayText displayText;
        // The assignment inside the condition runs only when displayInfo is non-null, so
        // displayText is set whenever the else branch runs.
        if (displayInfo == null || (displayText = displayInfo.getText()) == null) {
            getPreferenceScreen().removePreference(textScrollTypePreference);
            getPreferenceScreen().removePreference(scrollSpeedPreference);
        } else {
            getPreferenceScreen().addPreference(textScrollTypePreference);
            getPreferenceScreen().addPreference(scrollSpeedPreference);
            textScrollTypePreference.setSelectedText(displayText);
            scrollSpeedPreference.setInteractive(displayText.supportsSpeedChange());
            scrollSpeedPreference.setValue(progressFromSpeed(
                    displayText.supportsSpeedChange() ? displayText.getScrollSpeed() : 0.5f));
        }
    }

	/**
	 * Current network load; replaced by startLoad, cancelled in onDestroy and before a new load on
	 * an account or device change.
	 */
	private DeviceInfoLoadTask loadTask;

    private void cancelLoadTask() {
        // cancel(true) interrupts doInBackground, and a cancelled AsyncTask skips onPostExecute,
        // so its result is never applied.
        if( loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED ) {
			loadTask.cancel(true);
		}
    }

    private void startLoad(final BaseActivity activity, final AccountVO account, final DeviceVO device) {
		// The task captures account and device now, so a later change needs a new task rather than
		// a reuse of this one.
		loadTask = new DeviceInfoLoadTask(activity, account, device);
        // The thread pool executor keeps this load from queuing behind other AsyncTasks on the
        // default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds DeviceInfo from cached pieces. If the display, the screensaver or the schedule list
     * is missing, deviceInfo is left as it was.
     */
    private void loadDeviceInfoFromStore(long deviceId) {
        DeviceInfoStore deviceInfoStore = DeviceInfoStoreProvider.getInstance();

        DeviceInfoDisplay displayInfo = deviceInfoStore.getDisplayInfo(deviceId);
        DeviceInfoScreensaver screensaverInfo = deviceInfoStore.getScreensaverInfo(deviceId);
        List apps = deviceInfoStore.getSchedules(deviceId);

        if (displayInfo == null || screensaverInfo == null || apps == null) return;

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDisplay(displayInfo);
        deviceInfo.setScreensaver(screensaverInfo);
        deviceInfo.setApps(apps);

        this.deviceInfo = deviceInfo;
    }

    private void initPreferences() {
        PreferenceManager pm = getPreferenceManager();

        // The casts rely on the preference XML declaring these types under these keys; a missing
        // key gives null and the next call throws.
        textScrollTypePreference = (DisplayTextScrollTypePreference) pm.findPreference(scrollTypeKey);
        textScrollTypePreference.setOnPreferenceChangeListener(this);
        textScrollTypePreference.setAccount(getAccount());
        textScrollTypePreference.setDevice(getDevice());

        scrollSpeedPreference = (SeekBarPreference) pm.findPreference(scrollSpeedKey);
        scrollSpeedPreference.setOnPreferenceChangeListener(this);
        // Covers info that was restored from saved state or loaded before the view existed.
        refreshIfReady();
    }

    /**
     * Maps slider progress to a 0 to 1 speed: progress 30 with a max of 100 gives 0.3.
     */
    private float speedFromProgress(int progress) {
        return (float) progress / scrollSpeedPreference.getMaxValue();
    }

    /**
     * Inverse of speedFromProgress, truncating: 0.337 times 100 is 33.7, which becomes 33.
     */
    private int progressFromSpeed(float speed) {
        return (int) (speed * scrollSpeedPreference.getMaxValue());
    }

    private void refreshIfReady() {
        // Called from paths that can run before the view or preferences exist. Returning early is
        // enough because initPreferences calls this again once they do.
        if(deviceInfo == null || getView() == null || getPreferenceScreen() == null || getDevice() == null) return;

        updateDisplay(deviceInfo);

        showContent();

        if( listener != null ) {
            listener.onDeviceInfoChanged(deviceInfo);
        }
    }

    // Lifecycle methods //

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement OnDeviceInfoChangedListener, or attaching fails with a
        // ClassCastException.
        try {
            listener = (OnDeviceInfoChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        scrollTypeKey = res.getText(R.string.PREF_KEY_SCROLL_TYPE_DISPLAY);
        scrollSpeedKey = res.getText(R.string.PREF_KEY_SCROLL_SPEED_DISPLAY);

        if( savedInstanceState != null ) {
            // Restores the info saved in onSaveInstanceState so the screen can be filled before
            // the network load finishes.
            deviceInfo = savedInstanceState.getParcelable("EXTRA_DEVICE_INFO");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		// Stops a running load so its result is not applied after the fragment is gone.
		cancelLoadTask();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects the change, so nothing is edited until device info is known.
        if (deviceInfo == null) return false;

        DeviceInfoDisplay displayInfo = deviceInfo.getDisplay();

        if (displayInfo == null) return false;

        String key = preference.getKey();

        // For the scroll type, newValue is the DeviceInfoDisplayText the preference picked. It
        // replaces the local text, the screen is redrawn (which can enable or disable the speed
        // slider), and only the scroll type is sent to the device.
        if (key.equals(scrollTypeKey)) {
            DeviceInfoDisplayText newDisplayText = (DeviceInfoDisplayText) newValue;
            displayInfo.setText(newDisplayText);
            updateDisplay(deviceInfo);

            if( getAccount() != null && getDevice() != null ) {
				DeviceInfoDisplayText request = new DeviceInfoDisplayText();
				request.setScrollType(newDisplayText.getScrollType());

				AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(getActivity()), "Device Settings", "Text Scroll Type Change", request.getScrollType());

				if( getAccount() != null && getDevice() != null ) {
					DeviceSettingsService.setDisplayText(getActivity(), "scroll_text", getAccount(), getDevice(), request);
				}
			}

            return true;
        } else if (key.equals(scrollSpeedKey)) {
            DeviceInfoDisplayText displayText = displayInfo.getText();
            // Returns true so the slider keeps the user's value even though nothing is sent.
            if (displayText == null || !displayText.supportsSpeedChange()) return true;

            DeviceInfoDisplayText request = new DeviceInfoDisplayText();
            request.setScrollType(displayText.getScrollType());
            // SeekBarPreference passes its progress as an Integer.
            request.setScrollSpeed(speedFromProgress((Integer) newValue));

            // Speed goes to analytics as a whole percentage: 0.42 becomes 42.
            AnalyticsUtils.sendEventFull(AnalyticsUtils.getTracker(getActivity()), "Device Settings", "Text Scroll Speed Change", request.getScrollType(), (long) (request.getScrollSpeed() * 100));

            if( getAccount() != null && getDevice() != null ) {
                DeviceSettingsService.setDisplayText(getActivity(), "scroll_text", getAccount(), getDevice(), request);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        getActivity();
        getDevice();
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // deviceInfo may be null here; onCreate then restores null and waits for the load.
        outState.putParcelable("EXTRA_DEVICE_INFO", deviceInfo);
    }

    @Override
    public void onStart() {
        super.onStart();

		// Starts a load only when none is running, so coming back to the screen during a load does
		// not start a second one.
		if( loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED ) {
            AccountVO account = getAccount();
			DeviceVO device = getDevice();
			if( device != null && account != null ) {
				startLoad(getBaseActivity(), account, device);
				return;
			}
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Preferences must be added before initPreferences looks them up.
        addPreferencesFromResource(R.xml.fragment_device_settings_2);

        initPreferences();
    }

    // Events //

    @Override
    public void onAccountChanged(AccountVO newAccount) {
        super.onAccountChanged(newAccount);

        DeviceVO device = getDevice();
        BaseActivity activity = getBaseActivity();
        if( device != null && activity != null ) {
            // The running load used the old account, so it is cancelled and a new one starts with
            // the new account.
            cancelLoadTask();
            startLoad(activity, newAccount, device);
        }
		if( textScrollTypePreference != null )
			textScrollTypePreference.setAccount(newAccount);
    }

    @Override
    public void onDeviceChanged(DeviceVO newDevice) {
        super.onDeviceChanged(newDevice);

        // Cached store data is shown at once; the network load that follows may replace it.
        loadDeviceInfoFromStore(newDevice.id);
        refreshIfReady();

        AccountVO account = getAccount();
        BaseActivity activity = getBaseActivity();
        if( account != null ) {
            cancelLoadTask();
            startLoad(activity, account, newDevice);
        }
		if( textScrollTypePreference != null )
			textScrollTypePreference.setDevice(newDevice);
    }

	////////////////////////////////////////////////////////////////////////////////////////////////
	// HELPER CLASSES
	////////////////////////////////////////////////////////////////////////////////////////////////

	private final class DeviceInfoLoadTask extends AsyncTask<Void, Void, RequestResult<DeviceInfo>> {

		private final BaseActivity activity;
        private final AccountVO account;
		private final DeviceVO device;

		DeviceInfoLoadTask(BaseActivity activity, AccountVO account, DeviceVO device) {
			this.activity = activity;
            this.account = account;
			this.device = device;
		}

		/**
		 * Set in onPreExecute and read in handleResult to time the screen load.
		 */
		private long startTime;

		@Override
		protected void onPreExecute() {
			startTime = SystemClock.uptimeMillis();
		}

		@Override
		protected RequestResult<DeviceInfo> doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(RequestResult<DeviceInfo> result) {
			handleResult(result);
		}

		/**
		 * Requests only the "display" and "apps" sections. A CertificateException is wrapped as a
		 * failed result so handleResult shows it like any other error.
		 */
		protected RequestResult<DeviceInfo> loadInBackground(Void... params) {
			try {
				RequestResult<DeviceInfo> res = JalvaZo.Device.getDeviceInfo(activity.getApplicationContext(),
                        ApiClientFactory.getInstance(activity).getPlainRequestFactory(),
						RequestTimeout.JALVAZO_DEFAULT, account, device,
                        "display", "apps");
				return res;
			} catch ( CertificateException e ) {
				return new RequestResult<DeviceInfo>(e);
			}
		}

		/**
		 * Sends the load time to analytics, then shows the exception or applies the info. The
		 * refresh is skipped when the result equals the current info, so an unchanged load neither
		 * redraws nor notifies the listener again. A result with neither exception nor value
		 * leaves the screen unchanged.
		 */
		protected void handleResult(RequestResult<DeviceInfo> result) {
			AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(activity), activity.getGAScreenName(), "Screen Load", SystemClock.uptimeMillis() - startTime);

			if( result.exception != null ) {
				showError(result.exception);
			} else if( result.result != null ){
				if( deviceInfo == null || !result.result.equals(deviceInfo) ) {
					deviceInfo = result.result;
					refreshIfReady();
				}
			}
		}
	}
}
