/*
 * Shows and edits a device's screensaver settings through a preference screen, mirroring a
 * DeviceInfo held by this fragment. On start or on a device or account change, a background task
 * fetches device info and swaps it in, unless the user has already edited since the device was
 * chosen. User edits change the shared DeviceInfoScreensaver in place, redraw the preferences
 * through updatePreferences, and push the whole screensaver object with DeviceSettingsService.
 * Widget selection runs in a separate activity whose result is merged back through
 * setScreensaverInfo. The hosting context must implement OnDeviceInfoChangedListener, which is
 * told each time the screen is refreshed from deviceInfo.
 */
package com.solnenix.jalvazo.ui.device.settings;

import util.Logger;
import app.util.DateUtils;
import app.util.VersionChecks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.content.DeviceInfoStore;
import com.solnenix.jalvazo.content.DeviceInfoStoreProvider;
import com.solnenix.jalvazo.pelraro.config.general.WidgetTitleHelper;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoDisplay;
import com.solnenix.jalvazo.model.device.DeviceInfoInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoScreensaver;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.preference.ListPreferenceCompat;
import com.solnenix.jalvazo.ui.preference.PreferenceCompat;
import com.solnenix.jalvazo.ui.preference.TimePickerDialogPreference;
import androidx.collection.ArrayMap;
import locale.LocaleProvider;

import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public final class DeviceScreensaverFragment extends BaseDeviceSettingsFragment implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, DeviceSettingsDisplayActivity.ScreensaverInfoHandler {

    /**
     * Entry values are "off", "when_dark" and, when timed mode is supported, "time_based", in that
     * order; updatePreferences relies on this order when it picks an index.
     */
    private ListPreferenceCompat modeList;
    private PreferenceCompat widgetPref;
    private TimePickerDialogPreference startTimePref;
    private TimePickerDialogPreference endTimePref;
    private PreferenceGroup screensaverGroup;
    /**
     * Current model shown on screen, restored from the saved state bundle, from cached store data
     * or from the network load; edit handlers change its screensaver part in place.
     */
    private DeviceInfo deviceInfo;

    /**
     * Hosting context, cast in onAttach; may be null before attach.
     */
    private OnDeviceInfoChangedListener listener;
    /**
     * Only the most recent load is kept here, so cancelLoad can only stop that one.
     */
    private ScreensaverLoadTask loadTask;

    /**
     * Preference keys, read from string resources in onCreate and compared against
     * Preference.getKey() in the listeners.
     */
    private CharSequence groupKey;
    private CharSequence modeKey;
    private CharSequence widgetKey;
    private CharSequence startTimeKey;
    private CharSequence endTimeKey;

    /**
     * Set once the user edits after a device change; while true, a finished load does not replace
     * deviceInfo, so local edits are not overwritten by older server data.
     */
    private boolean userChanged;
    /**
     * True only while updatePreferences runs, so change callbacks fired by programmatic updates
     * are not counted as user edits.
     */
    private boolean updatingPreferences;

    /**
     * Redraws only when data, view and preference screen all exist, so it can be called safely
     * from load callbacks that finish before the view is created or after it is gone.
     */
    private void refreshPreferences() {
        if (deviceInfo == null || getView() == null || getPreferenceScreen() == null) {
            return;
        }
        DeviceVO device = getDevice();
        if (device == null) {
            return;
        }
        updatePreferences(device, deviceInfo);
        showContent();

        if (listener != null) {
            listener.onDeviceInfoChanged(deviceInfo);
        }
    }

    /**
     * Chooses one of three layouts: hide everything when there is no screensaver info or
     * isFirmware13 is false, show but disable when display info is missing, otherwise fill in
     * values. Time pickers are removed whenever isFirmware151 is false. Removed preferences are
     * not added back here.
     */
    private void updatePreferences(DeviceVO device, DeviceInfo deviceInfo) {
        updatingPreferences = true;

        int modeIndex = 0;
        boolean enable = false;
        DeviceInfoScreensaver info = deviceInfo.getScreensaver();

        boolean timedSupported = VersionChecks.isFirmware151(device);
        if (!timedSupported && screensaverGroup != null) {
            screensaverGroup.removePreference(startTimePref);
            screensaverGroup.removePreference(endTimePref);
        }

        if (info == null || !VersionChecks.isFirmware13(device)) {
            PreferenceGroup group = getPreferenceScreen();
            if (group != null) {
                group.removePreference(screensaverGroup);
                group.removePreference(modeList);
                group.removePreference(widgetPref);
            }
        } else if (deviceInfo.getDisplay() == null) {
            modeList.setViewsEnabled(false);
            widgetPref.setViewsEnabled(false);
            if (timedSupported) {
                startTimePref.setInteractive(false);
                endTimePref.setInteractive(false);
            }
        } else {
            // Example: enabled with modes {"time_based": {"enabled": true}} gives modeIndex 2;
            // without timed support any enabled screensaver maps to index 1, "when_dark".
            enable = info.isEnabled();
            if (timedSupported) {
                Map<String, Object> modes = info.getModes();
                Object timeMode = modes == null ? null : modes.get("time_based");
                // A time_based entry that is not a map, or a map with missing times, falls back to
                // the 23:00 and 07:00 defaults.
                if (timeMode instanceof Map) {
                    //noinspection unchecked
                    Map<String, Object> map = (Map<String, Object>) timeMode;
                    startTimePref.setTimeAsString(startTimeOf(map), true);
                    endTimePref.setTimeAsString(endTimeOf(map), true);
                } else {
                    startTimePref.setTimeAsString(defaultStartTime(), true);
                    endTimePref.setTimeAsString(defaultEndTime(), true);
                }
                // Disabled screensavers skip the lookup and stay at index 0, "off", even if some
                // mode map still says enabled.
                Map.Entry<String,Object> enabledMode = enable ? findEnabledMode(modes) : null;
                if (enabledMode != null) {
                    switch (enabledMode.getKey()) {
                        case "when_dark": {
                            modeIndex = 1;
                            break;
                        }
                        case "time_based": {
                            modeIndex = 2;
                            break;
                        }
                        default: {
                            modeIndex = 0;
                        }
                    }
                }
            } else {
                modeIndex = enable ? 1 : 0;
            }
            modeList.setValueIndex(modeIndex);
            modeList.setViewsEnabled(true);
            // The widget chooser only responds while the screensaver is on; its summary is the
            // title looked up for the stored widget id, or null when none matches.
            widgetPref.setViewsEnabled(enable);
            widgetPref.setSummary(findWidgetTitle(info.getWidget()));

            if (timedSupported) {
                // Reads the value just set by setValueIndex, so the pickers accept input only in
                // enabled time_based mode.
                boolean timed = "time_based".equals(modeList.getValue());
                startTimePref.setInteractive(enable && timed);
                endTimePref.setInteractive(enable && timed);
            }
        }

        updatingPreferences = false;
    }

    /**
     * AsyncTask.cancel stops onPostExecute from running, so a cancelled load never replaces
     * deviceInfo.
     */
    private void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    /**
     * Builds the nested map for the chosen mode; time_based takes its times from the two pickers.
     * Any other value, including "off", gives null, so no mode is written.
     */
    private Map buildModeMap(String mode) {
        switch (mode) {
            case "time_based": {
                Map<String, Object> map = new ArrayMap(3);
                map.put("enabled", true);
                map.put("start_time", startTimePref.getTimeAsString());
                map.put("end_time", endTimePref.getTimeAsString());
                return map;
            }
            case "when_dark": {
                Map<String, Object> map = new ArrayMap(1);
                map.put("enabled", true);
                return map;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Changes each nested mode map in place and skips values that are not maps; callers run this
     * before adding the chosen mode so that at most that one mode stays enabled.
     */
    private static void disableModes(Map<String, Object> modes) {
        for (Object value : modes.values()) {
            if (value instanceof Map) {
                //noinspection unchecked
                Map<String, Object> mode = (Map<String, Object>) value;
                mode.put("enabled", false);
            }
        }
    }

    /**
     * Replaces any earlier task reference; callers cancel first where an older task might still be
     * running.
     */
    private void loadDeviceInfo(BaseActivity activity, AccountVO account, DeviceVO device) {
        loadTask = new ScreensaverLoadTask(activity, account, device);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Parses both stored times with copies of each picker's format, then switches the copies to
     * the default time zone before formatting, so the label uses the phone's zone. Returns null
     * when either time is missing or cannot be parsed, and no event is then sent.
     */
    private String formatTimeRangeForGA(Map<String, Object> mode) {
        String startTimeStr = (String) mode.get("start_time");
        String endTimeStr = (String) mode.get("end_time");
        if (TextUtils.isEmpty(startTimeStr) || TextUtils.isEmpty(endTimeStr)) {
            return null;
        }

        DateFormat dateFormat = startTimePref.getDateFormatCopy();
        DateFormat endFormat = endTimePref.getDateFormatCopy();

        long startTime;
        long endTime;
        try {
            startTime = DateUtils.parseTimeToday(dateFormat, startTimeStr);
            endTime = DateUtils.parseTimeToday(endFormat, endTimeStr);
        } catch (ParseException e) {
            Logger.error("DeviceSettingsDisplayFragment", "formatTimeRangeForGA() failed to parse time", e);
            return null;
        }
        dateFormat.setTimeZone(TimeZone.getDefault());
        endFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(Long.valueOf(startTime)) + " - " + endFormat.format(Long.valueOf(endTime));
    }

    /**
     * Two matching rules: an id equal to an app's package name gives the app title, otherwise an
     * id equal to a widget uuid gives the helper's widget title. Only apps with the "screen_saver"
     * working mode are searched, and the first match wins.
     */
    private String findWidgetTitle(String wuid) {
        if (TextUtils.isEmpty(wuid)) {
            return null;
        }

        // Copied to a local so the whole search uses one DeviceInfo even if the field is replaced
        // meanwhile.
        DeviceInfo deviceInfo = this.deviceInfo;
        if (deviceInfo == null) {
            return null;
        }
        List<DeviceApp> apps = deviceInfo.getApps();
        if (apps == null || apps.isEmpty()) {
            return null;
        }

        for (int i = 0, len = apps.size(); i < len; i++) {
            DeviceApp app = apps.get(i);
            if (app == null || !app.hasWorkingMode("screen_saver")) {
                continue;
            }
            if (Objects.equals(wuid, app.getPackageName())) {
                return app.getTitle();
            }
            List<DeviceAppWidget> widgets = app.getWidgets();
            if (widgets == null || widgets.isEmpty()) {
                continue;
            }
            for (int j = 0; j < widgets.size(); j++) {
                DeviceAppWidget widget = widgets.get(j);
                if (widget == null || !wuid.equals(widget.getUuid())) {
                    continue;
                }
                return WidgetTitleHelper.getWidgetTitle(app, widget);
            }
        }

        return null;
    }

    /**
     * Fills deviceInfo from the local store so a newly chosen device has something to show before
     * the network load returns. A new DeviceInfo is built only when display, screensaver and
     * schedules data are all cached; otherwise the field keeps its current value.
     */
    private void loadLocalInfo(long deviceId) {
        DeviceInfoStore infoStore = DeviceInfoStoreProvider.getInstance();
        DeviceInfoDisplay displayInfo = infoStore.getDisplayInfo(deviceId);
        DeviceInfoScreensaver screensaverInfo = infoStore.getScreensaverInfo(deviceId);
        List schedules = infoStore.getSchedules(deviceId);
        if (displayInfo != null && screensaverInfo != null && schedules != null) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setDisplay(displayInfo);
            deviceInfo.setScreensaver(screensaverInfo);
            // The cached schedules list is stored in the apps slot of the combined object.
            deviceInfo.setApps(schedules);
            this.deviceInfo = deviceInfo;
        }
    }

    private String defaultEndTime() {
        return formatTime(7, 0);
    }

    private String defaultStartTime() {
        return formatTime(23, 0);
    }

    private String endTimeOf(Map<String, Object> map) {
        Object endTime = map.get("end_time");
        return endTime instanceof CharSequence ? endTime.toString() : defaultEndTime();
    }

    /**
     * Returns the first entry whose value is a map with Boolean true under "enabled"; non-map
     * values and non-Boolean flags are skipped, and a null map gives null.
     */
    private static Map.Entry<String,Object> findEnabledMode(Map<String, Object> modes) {
        if (modes != null) {
            for (Map.Entry<String,Object> mode : modes.entrySet()) {
                Object modeMap = mode.getValue();
                if (!(modeMap instanceof Map)) {
                    continue;
                }
                Object enabled = ((Map) modeMap).get("enabled");
                if (enabled instanceof Boolean && ((boolean) enabled)) {
                    return mode;
                }
            }
        }
        return null;
    }

    private String startTimeOf(Map<String, Object> map) {
        Object startTime = map.get("start_time");
        return startTime instanceof CharSequence ? startTime.toString() : defaultStartTime();
    }

    /**
     * Sets hour and minute on today's date in the default time zone and formats that instant in
     * UTC. Example: defaultStartTime asks for 23:00; in a zone two hours ahead of UTC the result
     * holds the UTC clock time 21:00, in the pattern of the start picker's format.
     */
    private String formatTime(int hour, int min) {
        Calendar calendar = Calendar.getInstance(LocaleProvider.getLocale());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        DateFormat dateFormat = startTimePref.getDateFormatCopy();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Rebuilds the mode choices for the current device; the third, time_based, entry exists only
     * when isFirmware151 is true, which keeps it in step with the indexes used by
     * updatePreferences.
     */
    private void populateModeEntries() {
        DeviceVO device = getDevice();
        if (device == null || modeList == null) {
            return;
        }
        boolean timedSupported = VersionChecks.isFirmware151(device);
        CharSequence[] entryValues = new CharSequence[timedSupported ? 3 : 2];
        CharSequence[] entries = new CharSequence[timedSupported ? 3 : 2];
        entryValues[0] = "off";
        entryValues[1] = "when_dark";
        entries[0] = getText(R.string.screensaver_mode_off);
        entries[1] = getText(R.string.screensaver_mode_when_dark);
        if (timedSupported) {
            entryValues[2] = "time_based";
            entries[2] = getText(R.string.screensaver_mode_time_based);
        }
        modeList.setEntryValues(entryValues);
        modeList.setEntries(entries);
    }

    /**
     * Must run after the preferences are inflated; the mode entries are filled before
     * refreshPreferences so that setValueIndex has entries to choose from.
     */
    private void bindPreferences() {
        PreferenceManager preferenceManager = getPreferenceManager();

        modeList = (ListPreferenceCompat) preferenceManager.findPreference(modeKey);
        if (modeList != null) {
            modeList.setOnPreferenceChangeListener(this);
        }

        populateModeEntries();

        screensaverGroup = (PreferenceGroup) preferenceManager.findPreference(groupKey);

        widgetPref = (PreferenceCompat) preferenceManager.findPreference(widgetKey);
        if (widgetPref != null) {
            widgetPref.setOnPreferenceClickListener(this);
        }

        startTimePref = (TimePickerDialogPreference) preferenceManager.findPreference(startTimeKey);
        if (startTimePref != null) {
            startTimePref.setOnPreferenceClickListener(this);
        }
        if (startTimePref != null) {
            startTimePref.setOnPreferenceChangeListener(this);
        }

        endTimePref = (TimePickerDialogPreference) preferenceManager.findPreference(endTimeKey);
        if (endTimePref != null) {
            endTimePref.setOnPreferenceClickListener(this);
        }
        if (endTimePref != null) {
            endTimePref.setOnPreferenceChangeListener(this);
        }

        refreshPreferences();
    }

    /**
     * Returning false rejects the change and keeps the old value; this happens when no data or no
     * display info has been loaded, or when the key is not handled.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (deviceInfo == null) {
            return false;
        }
        DeviceInfoDisplay display = deviceInfo.getDisplay();
        if (display == null) {
            return false;
        }

        String key = preference.getKey();
        if (key.equals(modeKey)) {
            String mode = newValue.toString();
            // Set explicitly because the listener runs before the list stores the new value, and
            // updatePreferences reads modeList.getValue() to decide whether the time pickers are
            // enabled.
            modeList.setValue(mode);
            changeScreensaverMode(mode);
            if (!updatingPreferences) {
                userChanged = true;
            }
            return true;
        } else if (key.equals(startTimeKey) || key.equals(endTimeKey)) {
            changeScreensaverTime();
            if (!updatingPreferences) {
                userChanged = true;
            }
            return true;
        }

        return false;
    }

    /**
     * Sends the mode as an analytics label, turns the screensaver off only for "off", turns all
     * modes off, then turns on the built map for the chosen mode. The screen is redrawn from the
     * changed object before it is sent to the device.
     */
    private void changeScreensaverMode(String mode) {
        Activity activity = getActivity();
        if (activity == null || mode == null) {
            return;
        }
        AccountVO account = getAccount();
        DeviceVO device = getDevice();
        DeviceInfo deviceInfo = this.deviceInfo;
        if (deviceInfo == null || account == null || device == null || device.host == null) {
            return;
        }

        AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(activity), "Device Settings", "Screensaver Mode Change", mode);

        DeviceInfoScreensaver info = deviceInfo.getScreensaver();
        if (info == null) {
            return;
        }

        info.setEnabled(!"off".equals(mode));
        Map<String, Object> modes = info.getModes();
        if (modes != null) {
            disableModes(modes);
        }
        Map<String, Object> targetMode = buildModeMap(mode);
        if (targetMode != null) {
            info.setMode(mode, targetMode);
        }
        updatePreferences(device, deviceInfo);

        DeviceSettingsService.setScreensaver(activity, "screensaver", account, device, info);
    }

    /**
     * Any time edit forces the screensaver on in time_based mode with both picker times, whatever
     * mode was shown before, and sends an analytics event with the formatted range when both times
     * parse.
     */
    private void changeScreensaverTime() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AccountVO account = getAccount();
        DeviceVO device = getDevice();
        DeviceInfo deviceInfo = this.deviceInfo;
        if (deviceInfo == null || account == null || device == null || device.host == null) {
            return;
        }

        DeviceInfoScreensaver info = deviceInfo.getScreensaver();
        if (info == null) {
            return;
        }

        info.setEnabled(true);
        Map<String, Object> modes = info.getModes();
        if (modes != null) {
            disableModes(modes);
        }
        Map<String, Object> targetMode = buildModeMap("time_based");
        if (targetMode != null) {
            info.setMode("time_based", targetMode);
            String timeLabel = formatTimeRangeForGA(targetMode);
            if (timeLabel != null) {
                AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(activity), "Device Settings", "Screensaver Time Change", timeLabel);
            }
        }
        updatePreferences(device, deviceInfo);

        DeviceSettingsService.setScreensaver(activity, "screensaver", account, device, info);
    }

    @Override
    public void setScreensaverInfo(DeviceInfoScreensaver screensaver) {
        if (deviceInfo != null) {
            deviceInfo.setScreensaver(screensaver);
            refreshPreferences();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Activity activity = getActivity();
        DeviceVO device = getDevice();
        DeviceInfo deviceInfo = this.deviceInfo;
        if (activity == null || device == null || deviceInfo == null) {
            return false;
        }
        DeviceInfoScreensaver info = deviceInfo.getScreensaver();
        if (info == null) {
            return false;
        }

        String key = preference.getKey();
        if (key.equals(widgetKey)) {
            if (info.isEnabled()) {
                DeviceInfoInfo deviceInfoInfo = deviceInfo.getInfo();
                Intent intent = DeviceSettingsDisplayScreensaverAppActivity.createIntent(activity, device.id, info,
                        DeviceApp.getScreenSaverApps(deviceInfo.getApps()),
                        deviceInfoInfo != null && deviceInfoInfo.getSoftwareCapabilities().contains(DeviceInfoInfo.SoftwareCapability.APPS_SCREEN_SAVER));
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(intent, 1);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    DeviceInfoScreensaver screensaver = data.getParcelableExtra("EXTRA_SCREENSAVER_INFO");
                    if (screensaver != null) {
                        setScreensaverInfo(screensaver);
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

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

        groupKey = res.getText(R.string.screensaver_group_key);
        modeKey = res.getText(R.string.screensaver_mode_key);
        widgetKey = res.getText(R.string.screensaver_widget_key);
        startTimeKey = res.getText(R.string.screensaver_start_time_key);
        endTimeKey = res.getText(R.string.screensaver_end_time_key);

        if (savedInstanceState != null) {
            deviceInfo = savedInstanceState.getParcelable("EXTRA_DEVICE_INFO");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelLoad();
    }

    /**
     * Saves the loaded data so a recreated fragment can redraw at once; onStart still runs a fresh
     * load.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("EXTRA_DEVICE_INFO", deviceInfo);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            AccountVO account = getAccount();
            DeviceVO device = getDevice();
            if (device != null && account != null) {
                loadDeviceInfo(getBaseActivity(), account, device);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Preferences are inflated each time a view is created, and then the fields are bound
        // again to the new objects.
        addPreferencesFromResource(R.xml.device_settings_screensaver);

        bindPreferences();
    }

    @Override
    public void onAccountChanged(AccountVO account) {
        super.onAccountChanged(account);
        DeviceVO device = getDevice();
        BaseActivity activity = getBaseActivity();
        if (device != null && activity != null) {
            cancelLoad();
            loadDeviceInfo(activity, account, device);
        }
    }

    @Override
    public void onDeviceChanged(DeviceVO device) {
        super.onDeviceChanged(device);

        populateModeEntries();
        userChanged = false;
        loadLocalInfo(device.id);
        refreshPreferences();

        AccountVO account = getAccount();
        BaseActivity activity = getBaseActivity();
        if (account != null) {
            cancelLoad();
            loadDeviceInfo(activity, account, device);
        }
    }

    /**
     * Non-static so that onPostExecute can update the fragment's fields on the main thread.
     */
    private final class ScreensaverLoadTask extends AsyncTask<Void, Void, RequestResult<DeviceInfo>> {

        private final BaseActivity activity;
        private final AccountVO account;
        private final DeviceVO device;

        private long startTime;

        ScreensaverLoadTask(BaseActivity activity, AccountVO account, DeviceVO device) {
            this.activity = activity;
            this.account = account;
            this.device = device;
        }

        @Override
        protected void onPreExecute() {
            // Start of the timing sent to analytics as "Screen Load" when the request completes.
            startTime = SystemClock.uptimeMillis();
        }

        @Override
        protected RequestResult<DeviceInfo> doInBackground(Void... params) {
            try {
                RequestResult<DeviceInfo> result = JalvaZo.Device.getDeviceInfo(activity.getApplicationContext(), ApiClientFactory.getInstance(activity).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT, account, device,
                        "display", "screensaver", "info", "apps");
                return result;
            } catch (CertificateException e) {
                return new RequestResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(RequestResult<DeviceInfo> result) {
            AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(activity), activity.getGAScreenName(), "Screen Load", SystemClock.uptimeMillis() - startTime);

            Exception exception = result.exception;
            if (exception != null) {
                showError(exception);
            } else if (result.result != null) {
                // The first result always replaces an empty model; later results are taken only
                // when they differ and the user has not edited, so unchanged data does not cause a
                // redraw.
                if (deviceInfo == null || (!userChanged && !result.result.equals(deviceInfo))) {
                    deviceInfo = result.result;
                    refreshPreferences();
                }
            }
        }
    }
}
