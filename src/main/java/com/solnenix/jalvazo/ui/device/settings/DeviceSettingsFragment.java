/*
 * Shows a device's settings as a preference screen, filled from device info that is loaded in the
 * background, and sends the user's changes back to the device through DeviceSettingsService.
 * onStart runs DeviceInfoLoadTask. Its result replaces deviceInfo and calls refreshPreferences,
 * which updates each row and starts LocaleLoadTask to fetch the supported regions. Both tasks keep
 * only weak references to the fragment and activity, and they share deviceInfo, supportedRegions
 * and poweredByComputer with the fragment. The preferences must be inflated and bound in
 * onViewCreated before any refresh can touch them, so refreshPreferences does nothing until both
 * the data and the screen exist. Rows that open sub-screens return changes through
 * onActivityResult.
 */
package com.solnenix.jalvazo.ui.device.settings;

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

import app.icons.editor.BaseDialogPreference;
import app.icons.editor.SeekBarPreference;
import app.util.CollectionUtils;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoAudio;
import com.solnenix.jalvazo.model.device.DeviceInfoDisplay;
import com.solnenix.jalvazo.model.device.DeviceInfoDisplayBrightnessRange;
import com.solnenix.jalvazo.model.device.DeviceInfoScreensaver;
import com.solnenix.jalvazo.model.device.DeviceInfoWifi;
import com.solnenix.jalvazo.model.device.DeviceRegion;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.BaseDeviceActivity;
import com.solnenix.jalvazo.ui.VolumePopupWindow;
import com.solnenix.jalvazo.ui.preference.CheckBoxSeekBarDialogPreference;
import com.solnenix.jalvazo.ui.preference.PreferenceCompat;
import com.solnenix.jalvazo.utils.DeviceUtils;

import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class DeviceSettingsFragment extends BaseDeviceSettingsFragment implements
    Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, VolumePopupWindow.OnVolumeChangeListener {
  /**
   * Request codes given to the sub-activities; onActivityResult matches them to tell which screen
   * returned.
   */
  private static final int REQUEST_DISPLAY = 4558;
  private static final int REQUEST_REGION = 4578;
  private static final int REQUEST_TEXT = 4568;
  private static final int REQUEST_WIFI = 4588;

  /**
   * Preference keys read from string resources in onCreate. bindPreferences uses them to find
   * preferences, and the click and change handlers match them against getKey() with contentEquals.
   */
  private CharSequence aboutKey;
  private CharSequence legalKey;
  private CharSequence regionKey;
  private CharSequence localeGroupKey;
  private CharSequence brightnessKey;
  private CharSequence textKey;
  private CharSequence volumeKey;
  private CharSequence displayKey;
  private CharSequence displayGroupKey;
  private CharSequence wifiGroupKey;
  private CharSequence wifiKey;
  private CharSequence softwareUpdateKey;
  private CharSequence privacyKey;

  /**
   * Set only by DeviceInfoLoadTask when the power source is "computer", and never reset to false
   * here. It decides whether brightness limits are applied and which volume summary text is shown.
   */
  private boolean poweredByComputer = false;
  /**
   * Filled by LocaleLoadTask or restored from saved state, then handed to the region picker; a
   * region click opens nothing while this list is empty.
   */
  private List<DeviceRegion> supportedRegions = new ArrayList<>();

  /**
   * Bound in bindPreferences; these stay null until onViewCreated has run.
   */
  private CheckBoxSeekBarDialogPreference brightnessPreference;
  private PreferenceCompat displayPreference;
  private PreferenceCompat textPreference;
  private SeekBarPreference volumePreference;
  private PreferenceGroup displayGroup;
  private PreferenceGroup wifiGroup;
  private PreferenceGroup localeGroup;
  private Preference wifiPreference;
  private Preference regionPreference;

  /**
   * Latest device state. It is null until the first load or a state restore, and the brightness
   * and volume setters change it in place before sending the change to the device.
   */
  private DeviceInfo deviceInfo;
  private boolean isUpdating;

  /**
   * Loads the full device info, not only brightness; onStart starts a new one only when none
   * exists or the last one has finished.
   */
  private DeviceInfoLoadTask brightnessTask;
  private LocaleLoadTask localeTask;

  /**
   * Loads device info off the main thread and measures how long it takes. Weak references keep the
   * task from holding a closed activity or a detached fragment in memory.
   */
  private static final class DeviceInfoLoadTask extends AsyncTask<Void, Void, RequestResult<DeviceInfo>> {
    final WeakReference<DeviceSettingsFragment> fragmentRef;

    private final WeakReference<BaseActivity> activityRef;
    private final AccountVO account;
    private final DeviceVO device;
    /**
     * Set on the main thread in onPreExecute and read in onPostExecute to compute the load time.
     */
    private long startTime;

    DeviceInfoLoadTask(BaseActivity activity, DeviceSettingsFragment fragment, AccountVO account, DeviceVO device) {
      activityRef = new WeakReference<>(activity);
      fragmentRef = new WeakReference<>(fragment);
      this.account = account;
      this.device = device;
    }

    @Override
    protected void onPreExecute() {
      // Start timer.
      startTime = SystemClock.uptimeMillis();
    }

    @Override
    protected RequestResult<DeviceInfo> doInBackground(Void... params) {
      BaseActivity activity = activityRef.get();
      // A closed activity makes the task return null without any network call.
      if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
        return null;
      }

      RequestResult<DeviceInfo> result;
      try {
        // The section names passed here decide which parts of DeviceInfo are filled; display,
        // audio, wifi, screensaver and info are the ones the update methods read.
        result = JalvaZo.Device.getDeviceInfo(activity.getApplicationContext(), ApiClientFactory.getInstance(activity).getPlainRequestFactory(),
                                               RequestTimeout.JALVAZO_DEFAULT, account, device, "display", "audio",
                                               "wifi", "bluetooth", "apps", "screensaver",
                                               "info", "guiStatusIndicators");
      } catch (CertificateException cause) {
        // A certificate failure becomes an error result, so onPostExecute can show it instead of
        // the task failing on the background thread.
        result = new RequestResult<DeviceInfo>(cause);
      }

      // The wifi details are written to the stored device on the background thread, before the UI
      // sees the result.
      if (result.result != null && result.result.getWifi() != null) {
        DeviceUtils.updateWifiInfo(activity, device, result.result.getWifi());
      }

      return result;
    }

    @Override
    protected void onPostExecute(final RequestResult<DeviceInfo> requestResult) {
      BaseActivity activity = activityRef.get();
      if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
        return;
      }

      // Send timing.
      long elapsed = SystemClock.uptimeMillis() - startTime;
      AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(activity), activity.getGAScreenName(), "Screen Load", elapsed);

      DeviceSettingsFragment fragment = fragmentRef.get();
      if (fragment != null) {
        if (requestResult.exception != null) {
          fragment.showError(requestResult.exception);
        } else {
          // An equal result skips the refresh, so a repeated load with unchanged data neither
          // rebuilds the rows nor restarts the region load.
          if (requestResult.result != null && !requestResult.result.equals(fragment.deviceInfo)) {
            fragment.deviceInfo = requestResult.result;
            String powerSource = fragment.deviceInfo.getInfo() != null ? fragment.deviceInfo.getInfo().getPowerSource() : null;

            // Only the exact value "computer" sets the flag; a later load with another power
            // source leaves it true.
            if (powerSource != null && !powerSource.isEmpty() && powerSource.equals("computer")) {
              fragment.poweredByComputer = true;
            }
            DeviceSettingsFragment.refreshAll(fragment);
          }
        }
      }
    }
  }

  /**
   * Fetches the regions the device supports. Unlike the device info task it wraps every exception
   * into an error result, and it sends no timing.
   */
  private static final class LocaleLoadTask extends AsyncTask<Void, Void, RequestResult<List<DeviceRegion>>> {
    private final WeakReference<DeviceSettingsFragment> fragmentRef;

    private final WeakReference<BaseActivity> activityRef;
    private final AccountVO account;
    private final DeviceVO device;

    LocaleLoadTask(BaseActivity activity, DeviceSettingsFragment fragment, AccountVO account, DeviceVO device) {
      activityRef = new WeakReference<>(activity);
      fragmentRef = new WeakReference<>(fragment);
      this.account = account;
      this.device = device;
    }

    @Override
    protected RequestResult<List<DeviceRegion>> doInBackground(Void... params) {
      Activity activity = activityRef.get();
      if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
        return null;
      }

      RequestResult<List<DeviceRegion>> result;
      try {
        result = JalvaZo.DeviceLocale.getRegions(activity, ApiClientFactory.getInstance(activity).getPlainRequestFactory(),
                                                  RequestTimeout.JALVAZO_DEFAULT, account, device);
      } catch (Exception e) {
        result = new RequestResult<List<DeviceRegion>>(e);
      }

      return result;
    }

    @Override
    protected void onPostExecute(final RequestResult<List<DeviceRegion>> requestResult) {
      DeviceSettingsFragment fragment = fragmentRef.get();
      // A null result means the activity was gone in doInBackground, and it is ignored.
      if (fragment != null && requestResult != null) {
        if (requestResult.exception != null) {
          fragment.showError(requestResult.exception);
        } else {
          if (requestResult.result != null) {
            applyRegions(fragment, requestResult.result);
          }
        }
      }
    }
  }

  /**
   * Replaces the stored region list, then compares the last "_" piece of the device locale with
   * each region code, ignoring case; every match sets the region summary. If the device info has
   * no info section, the list is still stored but the summary is left as it was.
   */
  private static void applyRegions(final DeviceSettingsFragment fragment, final List<DeviceRegion> deviceRegions) {
    // Clearing before addAll keeps repeated loads from piling up duplicate regions.
    if (!fragment.supportedRegions.isEmpty()) {
      fragment.supportedRegions.clear();
    }
    fragment.supportedRegions.addAll(deviceRegions);
    if (fragment.deviceInfo.getInfo() == null) {
      return;
    }

    for (DeviceRegion region : deviceRegions) {
      // The region code is the last part of the device locale, e.g. the "US" of "en_US".
      List<String> pieces = Arrays.asList(fragment.deviceInfo.getInfo().getLocale().split("_"));
      // For "en_US" the pieces are ["en","US"], so a region with code "us" matches; a locale
      // without "_" is compared as a whole.
      if (region.getCode().equalsIgnoreCase(pieces.get(pieces.size() - 1))) {
        fragment.updateRegion(region);
      }

    }
  }

  /**
   * Copies the display state into the brightness preference and returns early when the device sent
   * no display section. In automatic mode the slider gets the fixed value 55, shifted to 53, and
   * the checkbox is checked. In manual mode a device brightness of 40 puts the slider at 38.
   */
  private void updateBrightness() {
    DeviceInfoDisplay display = deviceInfo.getDisplay();
    if (display == null) {
      return;
    }

    isUpdating = true;
    boolean auto = display.isBrightnessAutomatic();
    int brightness = auto ? 55 : display.getBrightness();

    // The preference values are offset by 2 from the device brightness.
    brightnessPreference.updateValue(brightness - 2, true);
    brightnessPreference.setChecked(auto);

    DeviceInfoDisplayBrightnessRange brightnessRange = deviceInfo.getDisplay().getBrightnessRange();
    // The range is shifted by the same 2; a device range of 10..100 becomes 8..98 on the slider.
    if (brightnessRange != null && brightnessRange.getMinBrightness() != null &&
        brightnessRange.getMaxBrightness() != null && brightnessRange.getMinBrightness() != null) {
      brightnessPreference.setMinValue(brightnessRange.getMinBrightness() - 2);
      brightnessPreference.setMaxValue(brightnessRange.getMaxBrightness() - 2);
    }

    if (auto) {
      brightnessPreference.setSummary(R.string.sa_69_device_settings_display_brightness_automatic);
    } else {
      // Limits are applied only when the device is powered by a computer and both limit values are
      // present. Otherwise the extra summary text is cleared, and limits set by an earlier call
      // stay as they were.
      if (poweredByComputer && deviceInfo.getDisplay().getBrightnessLimit() != null && deviceInfo.getDisplay().getBrightnessLimit()
          .getMaxBrightnessLimit() != null && deviceInfo.getDisplay().getBrightnessLimit().getMinBrightnessLimit() != null) {
        Integer minBrightness = deviceInfo.getDisplay().getBrightnessLimit().getMinBrightnessLimit();
        brightnessPreference.setMinLimit(minBrightness - 2);

        Integer maxBrightness = deviceInfo.getDisplay().getBrightnessLimit().getMaxBrightnessLimit();
        brightnessPreference.setMaxLimit(maxBrightness - 2);

        brightnessPreference.setSummaryText(getString(R.string.sa_168_device_settings_display_brightness_capped_header));
      } else {
        brightnessPreference.clearSummary();
      }

      // The summary shows the unshifted device value, 40 in the example above.
      brightnessPreference.setSummary(getString(R.string.sa_274_device_settings_display_brightness_manual, brightness));
    }
    isUpdating = false;
  }

  private void updateRegion(DeviceRegion region) {
    regionPreference.setSummary(region.getRegion());
  }

  /**
   * Without a screensaver section, the display row is removed from its group. When enabled,
   * "when_dark" is checked first and "time_based" second, so if both are enabled the time-based
   * summary wins; if neither is, the summary stays as it was.
   */
  private void updateScreensaver() {
    DeviceInfoScreensaver screensaver = deviceInfo.getScreensaver();
    if (screensaver == null) {
      displayGroup.removePreference(displayPreference);
      return;
    }
    if (screensaver.isEnabled()) {
      Map<String, Object> modes = screensaver.getModes();
      // Mode values arrive as untyped maps, so the instanceof checks guard the casts that follow.
      if (modes != null && modes.get("when_dark") != null && modes.get("when_dark") instanceof Map) {
        @SuppressWarnings("unchecked")
        Map<String, Object> details = (Map<String, Object>)modes.get("when_dark");
        if (details != null && details.get("enabled") != null && details.get("enabled") instanceof Boolean) {
          boolean isEnabled = (Boolean)details.get("enabled");
          if (isEnabled) {
            displayPreference.setSummary(getActivity().getString(R.string.sa_473_device_settings_display_screen_saver_hours_dark_env));
          }
        }
      }

      if (modes != null && modes.get("time_based") != null && modes.get("time_based") instanceof Map) {
        @SuppressWarnings("unchecked")
        Map<String, Object> details = (Map<String, Object>)modes.get("time_based");
        if (details != null && details.get("enabled") != null && details.get("enabled") instanceof Boolean) {
          boolean isEnabled = (Boolean)details.get("enabled");
          if (isEnabled) {
            displayPreference.setSummary(getActivity().getString(R.string.sa_422_device_settings_display_screen_saver_hours_choosen));
          }
        }
      }
    } else {
      displayPreference.setSummary(getActivity().getString(R.string.sa_251_device_settings_display_screen_saver_mode_disabled));
    }
  }

  /**
   * Called both when a load finishes and at the end of bindPreferences, so whichever of data and
   * screen arrives second does the fill.
   */
  private void refreshPreferences() {
    // If the device info is null or the view or preference screen aren't created yet, then return.
    if (deviceInfo == null || getView() == null || getPreferenceScreen() == null) {
      return;
    }

    DeviceInfo info = deviceInfo;

    updateBrightness();
    updateVolume();
    updateDisplayTitle();
    updateScreensaver();

    DeviceInfoWifi wifiInfo = info.getWifi();
    // A missing or unavailable wifi section removes the row. If that leaves the group empty, the
    // group is removed further down.
    if (wifiInfo == null || !wifiInfo.isAvailable()) {
      wifiGroup.removePreference(wifiPreference);
    } else {
      String wifiMode = wifiInfo.getMode();
      // Every mode except "master" shows the network name only when it is non-empty and the
      // connection is active; otherwise it shows "not connected".
      switch (wifiMode) {
      case "unknown":
      case "static":
      case "dhcp":
      default:
        String essid = wifiInfo.getEssid();
        if (TextUtils.isEmpty(essid) || !wifiInfo.isActive()) {
          wifiPreference.setSummary(R.string.sa_138_device_settings_wifi_not_connected);
        } else {
          wifiPreference.setSummary(essid);
        }
        break;
      case "master":
        // In master mode the network name is shown regardless of the connection state.
        wifiPreference.setSummary(wifiInfo.getEssid());
        break;
      }
    }

    // The locale group is removed only when the device says it cannot change locale. In every
    // other case, including a missing info section, any running region load is cancelled and a new
    // one starts, so each refresh fetches the regions again.
    if (info.getInfo() != null && !info.getInfo().isChangeLocaleSupported()) {
      getPreferenceScreen().removePreference(localeGroup);
    } else if (getAccount() != null && getDevice() != null) {
      cancelLocaleTask();
      startLocaleTask(getBaseActivity(), this, getAccount(), getDevice());
    }

    if (wifiGroup.getPreferenceCount() == 0) {
      getPreferenceScreen().removePreference(wifiGroup);
    }
    showContent();
  }

  /**
   * Leaves the summary unchanged when the text section or its title is missing.
   */
  private void updateDisplayTitle() {
    DeviceInfoDisplay display = deviceInfo.getDisplay();
    if (display != null && display.getText() != null && display.getText().getTitle() != null) {
      textPreference.setSummary(display.getText().getTitle());
    }
  }

  /**
   * Device volume is mapped to slider steps by integer division. A volume of 73 puts the slider at
   * 7, while the summary still shows 73 using the manual brightness format string. Range and
   * limits are applied only when both the limit and range sections exist.
   */
  private void updateVolume() {
    int volume = deviceInfo.getAudio().getVolume();

    // The preference works in steps of 10 volume units.
    DeviceInfoAudio audio = deviceInfo.getAudio();
    if (audio.getVolumeLimit() != null && audio.getVolumeRange() != null) {
      volumePreference.setMinValue(audio.getVolumeRange().getVolumeMin() / 10);
      volumePreference.setMaxValue(audio.getVolumeRange().getVolumeMax() / 10);
      volumePreference.setMinLimit(audio.getVolumeLimit().getLimitMin() / 10);
      volumePreference.setMaxLimit(audio.getVolumeLimit().getLimitMax() / 10);

      if (poweredByComputer) {
        volumePreference.setSummaryText(getString(R.string.sa_522_device_settings_volume_limit_disclaimer));
      } else {
        volumePreference.clearSummary();
      }
    }
    volumePreference.updateValue(volume / 10, true);
    volumePreference.setSummary(getString(R.string.sa_274_device_settings_display_brightness_manual, volume));
  }

  /**
   * Updates the local model and the row first, then sends the value to the device under the
   * "brightness" tag. Nothing happens without an activity, device info, account, device host and
   * display section. Calling this always switches automatic mode off.
   */
  void setBrightness(int brightness) {
    Activity activity = getActivity();

    if (activity == null) {
      return;
    }
    AccountVO account = getAccount();
    DeviceVO device = getDevice();
    DeviceInfo info = deviceInfo;

    if (info != null && account != null && device != null && device.host != null) {

      DeviceInfoDisplay display = info.getDisplay();

      if (display != null) {
        display.setBrightnessAutomatic(false);
        display.setBrightness(brightness);
        updateBrightness();

        DeviceSettingsService.setBrightness(activity, "brightness", account, device, brightness);
      }
    }
  }

  /**
   * Same steps as setBrightness, but it switches the model to automatic, which makes
   * updateBrightness show the automatic summary and the fixed slider value.
   */
  void setBrightnessAutomatic() {
    Activity activity = getActivity();

    if (activity == null) {
      return;
    }
    AccountVO account = getAccount();
    DeviceVO device = getDevice();
    DeviceInfo info = deviceInfo;

    if (info != null && account != null && device != null && device.host != null) {

      DeviceInfoDisplay display = info.getDisplay();

      if (display != null) {
        display.setBrightnessAutomatic(true);

        updateBrightness();

        DeviceSettingsService.setBrightnessAutomatic(activity, "brightness", account, device);
      }
    }
  }

  /**
   * Takes volume in device units, for example 70 for slider step 7. It updates the model, tells a
   * BaseDeviceActivity host so its other listeners can follow, and sends the value; the preference
   * listener then refreshes the row.
   */
  void setVolume(int i) {
    Activity activity = getActivity();

    if (activity == null) {
      return;
    }
    AccountVO account = getAccount();
    DeviceVO device = getDevice();
    DeviceInfo info = deviceInfo;

    if (info != null && account != null && device != null && device.host != null) {

      DeviceInfoAudio audio = info.getAudio();
      audio.setVolume(i);

      if (activity instanceof BaseDeviceActivity) {
        BaseDeviceActivity deviceActivity = (BaseDeviceActivity)activity;
        deviceActivity.notifyVolumeChanged(i);
      }

      DeviceSettingsService.setVolume(activity, "volume", account, device, i);
    }
  }

  /**
   * Called for volume changes made elsewhere in the host activity, so the slider stays in step
   * with them.
   */
  @Override
  public void onVolumeChanged(int volume) {
    if (deviceInfo != null) {
      deviceInfo.getAudio().setVolume(volume);
      updateVolume();
    }
  }

  /**
   * Acts only on RESULT_OK. Display and text results replace the whole device info and refresh
   * only their own row. A wifi result replaces the info without refreshing, and a region result
   * changes only the region summary, not supportedRegions.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
      case REQUEST_DISPLAY:
        if (data.getParcelableExtra("EXTRA_DEVICE_INFO") != null) {
          deviceInfo = data.getParcelableExtra("EXTRA_DEVICE_INFO");
          updateScreensaver();
        }
        break;
      case REQUEST_REGION:
        // A result without a region extra leaves the summary unchanged.
        if (!data.hasExtra("EXTRA_REGION")) {
          break;
        }
        DeviceRegion selectedRegion = data.getParcelableExtra("EXTRA_REGION");
        updateRegion(selectedRegion);
        break;
      case REQUEST_TEXT:
        if (data.getParcelableExtra("EXTRA_DEVICE_INFO") != null) {
          deviceInfo = data.getParcelableExtra("EXTRA_DEVICE_INFO");
          updateDisplayTitle();
        }
        break;
      case REQUEST_WIFI:
        DeviceInfo updated = data.getParcelableExtra("EXTRA_DEVICE_INFO");
        if (updated != null) {
          deviceInfo = updated;
        }
        break;
      }
    }
  }

  /**
   * Registers for volume changes from the host activity; onDetach removes the registration.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (activity instanceof BaseDeviceActivity) {
      ((BaseDeviceActivity)activity).addVolumeListener(this);
    }
  }

  /**
   * Same registration for the Context overload, reading the activity through getActivity().
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Activity activity = getActivity();
    if (activity instanceof BaseDeviceActivity) {
      ((BaseDeviceActivity)activity).addVolumeListener(this);
    }
  }

  /**
   * Resolves the preference keys, then restores deviceInfo and the region list, so a recreated
   * fragment can fill its rows before a new load finishes.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Resources res = getResources();
    displayGroupKey = res.getText(R.string.DISPLAY_GROUP_KEY);
    brightnessKey = res.getText(R.string.BRIGHTNESS_KEY);
    textKey = res.getText(R.string.TEXT_KEY);
    volumeKey = res.getText(R.string.VOLUME_KEY);
    displayKey = res.getText(R.string.DISPLAY_KEY);
    wifiGroupKey = res.getText(R.string.WIFI_GROUP_KEY);
    wifiKey = res.getText(R.string.WIFI_KEY);
    softwareUpdateKey = res.getText(R.string.SOFTWARE_UPDATE_KEY);
    aboutKey = res.getText(R.string.ABOUT_KEY);
    privacyKey = res.getText(R.string.PRIVACY_KEY);
    legalKey = res.getString(R.string.LEGAL_KEY);
    localeGroupKey = res.getString(R.string.LOCALE_GROUP_KEY);
    regionKey = getString(R.string.REGION_KEY);

    if (savedInstanceState != null) {
      deviceInfo = savedInstanceState.getParcelable("EXTRA_DEVICE_INFO");
      supportedRegions = savedInstanceState.getParcelableArrayList("EXTRA_SUPPORTED_REGIONS");
    }
  }

  /**
   * A task cancelled this way does not run onPostExecute, so a finished load cannot touch this
   * fragment after it is destroyed.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    cancelBrightnessTask();
  }

  /**
   * Removes the volume registration made in onAttach.
   */
  @Override
  public void onDetach() {
    super.onDetach();

    Activity activity = getActivity();
    if (activity instanceof BaseDeviceActivity) {
      ((BaseDeviceActivity)activity).removeVolumeListener(this);
    }
  }

  /**
   * The brightness preference sends an Integer slider value or a Boolean checkbox state. An
   * Integer has 2 added back, so 38 is sent as 40. Unchecking the box reapplies the stored
   * brightness in manual mode. Returning false when there is no display section rejects the
   * change.
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    DeviceInfo deviceInfo = this.deviceInfo;
    DeviceInfoDisplay display = deviceInfo.getDisplay();
    if (display == null) {
      return false;
    }
    if (preference.getKey().contentEquals(brightnessKey)) {
      if (newValue instanceof Integer) {
        setBrightness((Integer)newValue + 2);
      } else {
        boolean automatic = (Boolean)newValue;
        if (automatic) {
          setBrightnessAutomatic();
        } else {
          setBrightness(display.getBrightness());
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Chooses the screen to open by key. Display, wifi, region and text are started with this
   * fragment and a request code, so their results reach onActivityResult; the other screens are
   * opened from the activity with no result. A region click is marked handled even when nothing
   * opens because the locale or the region list is missing.
   */
  @Override
  public boolean onPreferenceClick(Preference preference) {
    Activity activity = getActivity();
    DeviceVO device = getDevice();
    if (activity == null || device == null) {
      return false;
    }

    String key = preference.getKey();
    if (key.contentEquals(displayKey)) {
      DeviceSettingsDisplayActivity.start(this, device.id, REQUEST_DISPLAY);
      return true;
    }
    if (key.contentEquals(wifiKey)) {
      DeviceSettingsWifiActivity.start(this, REQUEST_WIFI, device.id, deviceInfo);
      return true;
    }
    if (key.contentEquals(softwareUpdateKey)) {
      DeviceSettingsSoftwareUpdateActivity.start(activity, device.id, null);
      return true;
    }
    if (key.contentEquals(aboutKey)) {
      DeviceSettingsAboutActivity.start(activity, device.id);
      return true;
    }
    if (key.contentEquals(privacyKey)) {
      DeviceSettingsPrivacyActivity.launch(activity, device.id);
      return true;
    }

    if (key.contentEquals(regionKey)) {
      String currentLocale = deviceInfo.getInfo() != null ? deviceInfo.getInfo().getLocale() : null;

      if (currentLocale != null && !supportedRegions.isEmpty()) {
        DeviceSettingsRegionActivity.start(this, REQUEST_REGION, device.id, currentLocale, supportedRegions);
      }
      return true;
    }
    if (key.contentEquals(textKey)) {
      DeviceSettingsTextActivity.start(this, device.id, REQUEST_TEXT);
      return true;
    }
    if (key.contentEquals(legalKey)) {
      DeviceSettingsLegalActivity.launch(activity, device.id);
      return true;
    }
    return false;
  }

  /**
   * The region list is copied into an ArrayList because the Bundle array-list call requires that
   * type.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("EXTRA_DEVICE_INFO", deviceInfo);
    outState.putParcelableArrayList("EXTRA_SUPPORTED_REGIONS", CollectionUtils.toArrayList(supportedRegions));
  }

  /**
   * Coming back to the screen reloads the device info, but a load that is still running is not
   * started a second time.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (brightnessTask == null || brightnessTask.getStatus() == AsyncTask.Status.FINISHED) {
      AccountVO account = getAccount();
      DeviceVO device = getDevice();
      if (device != null && account != null) {
        startBrightnessTask(getBaseActivity(), this, account, device);
      }
    }
  }

  /**
   * The preference XML is inflated only once the view exists; bindPreferences then fills the rows
   * from any device info already present.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    addPreferencesFromResource(R.xml.device_settings);
    bindPreferences();
  }

  /**
   * Only a task that has not finished is cancelled; cancel(true) may also interrupt its background
   * thread.
   */
  private void cancelBrightnessTask() {
    if ((brightnessTask != null) && (brightnessTask.getStatus() != AsyncTask.Status.FINISHED)) {
      brightnessTask.cancel(true);
    }
  }

  private void cancelLocaleTask() {
    if ((localeTask != null) && (localeTask.getStatus() != AsyncTask.Status.FINISHED)) {
      localeTask.cancel(true);
    }
  }

  /**
   * Uses the thread pool executor so this load and the region load run in parallel instead of one
   * after the other on the default serial executor.
   */
  private void startBrightnessTask(BaseActivity activity, DeviceSettingsFragment fragment, AccountVO account,
                                   DeviceVO device) {
    brightnessTask = new DeviceInfoLoadTask(activity, fragment, account, device);
    brightnessTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void startLocaleTask(BaseActivity activity, DeviceSettingsFragment fragment, AccountVO account,
                               DeviceVO device) {
    localeTask = new LocaleLoadTask(activity, fragment, account, device);
    localeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Replaces any running load with one for the new account, which is passed in directly instead of
   * read back with getAccount.
   */
  @Override
  public void onAccountChanged(AccountVO account) {
    super.onAccountChanged(account);
    DeviceVO device = getDevice();
    BaseActivity activity = getBaseActivity();
    if (device != null && activity != null) {
      cancelBrightnessTask();
      startBrightnessTask(activity, this, account, device);
    }
  }

  /**
   * Replaces any running load with one for the new device.
   */
  @Override
  public void onDeviceChanged(DeviceVO device) {
    super.onDeviceChanged(device);
    AccountVO account = getAccount();
    BaseActivity activity = getBaseActivity();
    if (account != null) {
      cancelBrightnessTask();
      startBrightnessTask(activity, this, account, device);
    }
  }

  /**
   * Finds each preference by its key and casts it to its concrete type; the preference XML must
   * already be inflated.
   */
  private void bindPreferences() {
    PreferenceManager manager = getPreferenceManager();
    brightnessPreference = (CheckBoxSeekBarDialogPreference)manager.findPreference(brightnessKey);
    brightnessPreference.setOnPreferenceChangeListener(this);
    // This listener only sends analytics. It compares the checkbox with its saved state and the
    // value with the pending value. A change to checked is logged as automatic, and any other
    // change is logged as manual with the slider value plus 10.
    brightnessPreference.setChangeListener(new SeekBarPreference.ValueChangeListener() {
      @Override
      public void onValueChanged(BaseDialogPreference preference) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
          CheckBoxSeekBarDialogPreference dialogPreference = (CheckBoxSeekBarDialogPreference)preference;
          boolean mayBeChecked = dialogPreference.getChecked() != dialogPreference.getSavedChecked();
          boolean mayBeSeeked = dialogPreference.getValue() != dialogPreference.getPendingValue();
          if (mayBeChecked || mayBeSeeked) {
            if (mayBeChecked && dialogPreference.getChecked()) {
              AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(activity), "Device Settings", "Brightness Change", "Auto");
            } else {
              AnalyticsUtils.sendEventFull(AnalyticsUtils.getTracker(activity), "Device Settings", "Brightness Change", "Manual",
                                           dialogPreference.getValue() + 10L);
            }
          }
        }
      }
    });

    textPreference = (PreferenceCompat)manager.findPreference(textKey);
    displayPreference = (PreferenceCompat)manager.findPreference(displayKey);

    volumePreference = (SeekBarPreference)manager.findPreference(volumeKey);
    // Converts the slider step to device units, so 7 becomes 70, sends it, then reapplies the
    // model to the row.
    volumePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        setVolume((Integer)newValue * 10);
        refreshVolume(DeviceSettingsFragment.this);
        return true;
      }
    });
    // Only sends analytics; the logged value is the slider step times 10.
    volumePreference.setChangeListener(new SeekBarPreference.ValueChangeListener() {
      @Override
      public void onValueChanged(BaseDialogPreference preference) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
          final SeekBarPreference dialogPreference = (SeekBarPreference)preference;
          if (dialogPreference.getValue() != dialogPreference.getPendingValue()) {
            AnalyticsUtils.sendEventFull(AnalyticsUtils.getTracker(activity), "Device Settings", "Volume Change", null,
                                         dialogPreference.getValue() * 10L);
          }
        }
      }
    });

    displayGroup = (PreferenceGroup)manager.findPreference(displayGroupKey);
    wifiGroup = (PreferenceGroup)manager.findPreference(wifiGroupKey);
    // Looked up inside its group, because refreshPreferences may later remove it from that group.
    wifiPreference = wifiGroup.findPreference(wifiKey);
    wifiPreference.setOnPreferenceClickListener(this);
    localeGroup = (PreferenceGroup)manager.findPreference(localeGroupKey);

    manager.findPreference(textKey).setOnPreferenceClickListener(this);
    manager.findPreference(displayKey).setOnPreferenceClickListener(this);
    manager.findPreference(softwareUpdateKey).setOnPreferenceClickListener(this);
    manager.findPreference(aboutKey).setOnPreferenceClickListener(this);
    manager.findPreference(privacyKey).setOnPreferenceClickListener(this);
    manager.findPreference(legalKey).setOnPreferenceClickListener(this);
    // Unlike the other rows, the region row may be missing, so it is checked for null before its
    // listener is set.
    regionPreference = manager.findPreference(regionKey);
    if (regionPreference != null) {
      regionPreference.setOnPreferenceClickListener(this);
    }

    refreshPreferences();
  }

  /**
   * Static wrapper called from the anonymous volume listener.
   */
  private static void refreshVolume(DeviceSettingsFragment fragment) {
    fragment.updateVolume();
  }

  /**
   * Static wrapper that DeviceInfoLoadTask calls once a new result has been stored.
   */
  private static void refreshAll(DeviceSettingsFragment fragment) {
    fragment.refreshPreferences();
  }

}
