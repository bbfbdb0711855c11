/*
 * Runs device-setting requests for one account and device off the caller's thread and reports each
 * outcome back inside the app. Public static starters pack the request into an intent through
 * buildIntent, start this service, and some also record an analytics event. onHandleIntent
 * switches on the intent action and hands the intent to one private handler. That handler reads
 * and checks the extras, calls the matching JalvaZo API group with the plain request factory, and
 * in most cases sends one result broadcast that carries echoed values on success or the caught
 * exception on failure. Every broadcasting handler relies on the LocalBroadcastManager that
 * onCreate stores, and a few handlers also write device state to the content provider once the
 * device call returns.
 */
package com.solnenix.jalvazo.services;

import util.Logger;

import service.BaseIntentService;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.provider.ProviderContract;

import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.ConfirmedDevicePrivacy;
import com.solnenix.jalvazo.model.device.DeviceInfoClock;
import com.solnenix.jalvazo.model.device.DeviceInfoDisplayText;
import com.solnenix.jalvazo.model.device.DeviceInfoScreensaver;
import com.solnenix.jalvazo.model.device.DeviceInfoWifi;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.utils.DeviceUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;

/**
 * IntentService that runs device requests on its worker thread. Each action has a public static
 * starter that builds the intent, and a private handler that validates the extras, calls the
 * device API, and usually broadcasts a matching FINISHED intent through LocalBroadcastManager. Invalid
 * extras throw before any request is sent, and no FINISHED broadcast follows.
 */
public final class DeviceSettingsService extends BaseIntentService
{
	/**
	 * Tag that the handlers pass to Logger.error when a device call fails.
	 */
	private static final String TAG = "DeviceSettingsService";

	/**
	 * Keys for the account and device extras. buildIntent writes both keys for every request, and
	 * the handlers read them back with the same constants, so the string values only have to match
	 * each other.
	 */
	private static final String EXTRA_ACCOUNT = "extras.ACCOUNT";
	private static final String EXTRA_DEVICE = ".extras.DEVICE";

	/**
	 * Request actions stay private, so callers reach them only through the static starters.
	 * onHandleIntent switches on these exact strings, and two actions with the same value would
	 * fail to compile as duplicate case labels.
	 */
	private static final String ACTION_DEVICE_SET_DISPLAY_TEXT = "ACTION_DEVICE_SET_DISPLAY_TEXT";
	private static final String ACTION_SET_WIFI_INDICATOR_STATE = "ACTION_SET_WIFI_INDICATOR_STATE";
	private static final String ACTION_DEVICE_SETUP_CANCEL = "ACTION_DEVICE_SETUP_CANCEL";

	private static final String ACTION_DEVICE_SET_NAME = "ACTION_DEVICE_SET_NAME";

	private static final String ACTION_DEVICE_SET_REGION = "ACTION_DEVICE_SET_REGION";
	/**
	 * Public result actions are the strings that receivers register for on the
	 * LocalBroadcastManager. Some are bare names and others carry the package prefix, so receivers
	 * must use these constants and not retyped literals.
	 */
	public static final String ACTION_DEVICE_SET_REGION_FINISHED = "ACTION_DEVICE_SET_REGION_FINISHED";
	/**
	 * Serves as both the request extra and the success extra: setRegion writes it, and the region
	 * handler copies it into the result broadcast only after the device call returns.
	 */
	public static final String EXTRA_DEVICE_LOCALE = "EXTRA_DEVICE_LOCALE";

	private static final String ACTION_DEVICE_SET_SCREENSAVER = "ACTION_DEVICE_SET_SCREENSAVER";

	private static final String ACTION_DEVICE_SET_TIME = "ACTION_DEVICE_SET_TIME";

	private static final String ACTION_DEVICE_SET_VOLUME = "ACTION_DEVICE_SET_VOLUME";

	private static final String ACTION_FORGET_NETWORK = "ACTION_FORGET_NETWORK";
	/**
	 * Result action for forget-network. It is also sent when the device drops the connection
	 * during the call, because that case counts as success.
	 */
	public static final String ACTION_FORGET_NETWORK_FINISHED = "com.solnenix.jalvazo.services.ACTION_FORGET_NETWORK_FINISHED";

	private static final String ACTION_DEVICE_SOFTWARE_UPDATE = "ACTION_DEVICE_SOFTWARE_UPDATE";
	/**
	 * Result action for the software update request. On success the device row has already been
	 * marked offline by the time this is sent.
	 */
	public static final String ACTION_DEVICE_SOFTWARE_UPDATE_REQUEST_FINISHED = "com.solnenix.jalvazo.services.ACTION_DEVICE_SOFTWARE_UPDATE_REQUEST_FINISHED";

	private static final String ACTION_DEVICE_SET_WIFI_CONNECTION = "ACTION_DEVICE_SET_WIFI_CONNECTION";
	public static final String ACTION_DEVICE_SET_WIFI_CONNECTION_FINISHED = "com.solnenix.jalvazo.services.ACTION_DEVICE_SET_WIFI_CONNECTION_FINISHED";

	/**
	 * This action, its result action and its two extras form one round trip: the handler reads the
	 * flag and version, and echoes only the flag on success.
	 */
	private static final String ACTION_DEVICE_PRIVACY_ALLOW_SEND_STATS = "ACTION_DEVICE_PRIVACY_ALLOW_SEND_STATS";
	public static final String ACTION_DEVICE_PRIVACY_ALLOW_SEND_STATS_FINISHED = "ACTION_DEVICE_PRIVACY_ALLOW_SEND_STATS_FINISHED";
	public static final String EXTRA_DEVICE_PRIVACY_STATS_VERSION = "EXTRA_DEVICE_PRIVACY_STATS_VERSION";
	public static final String EXTRA_DEVICE_PRIVACY_ALLOW_SEND_STATS = "EXTRA_DEVICE_PRIVACY_ALLOW_SEND_STATS";

	/**
	 * The privacy object travels under EXTRA_DEVICE_PRIVACY_UPDATE_OBJECT in the request and again
	 * in the result broadcast on success.
	 */
	private static final String ACTION_DEVICE_PRIVACY_UPDATE = "ACTION_DEVICE_PRIVACY_UPDATE";
	public static final String ACTION_DEVICE_PRIVACY_UPDATE_FINISHED = "ACTION_DEVICE_PRIVACY_UPDATE_FINISHED";
	public static final String EXTRA_DEVICE_PRIVACY_UPDATE_OBJECT = "EXTRA_DEVICE_PRIVACY_UPDATE_OBJECT";

	/**
	 * The crash-log version and flag extras are read by onActionDevicePrivacySetSendLogsAuto, and
	 * only the flag is echoed back on success.
	 */
	private static final String ACTION_DEVICE_SET_PRIVACY_SEND_LOGS_AUTO = "ACTION_DEVICE_SET_PRIVACY_SEND_LOGS_AUTO";
	public static final String ACTION_DEVICE_SET_PRIVACY_SEND_LOGS_AUTO_FINISHED = "com.solnenix.jalvazo.services.ACTION_DEVICE_SET_PRIVACY_SEND_LOGS_AUTO_FINISHED";
	public static final String EXTRA_DEVICE_PRIVACY_CRASH_VERSION = "EXTRA_DEVICE_PRIVACY_CRASH_VERSION";
	public static final String EXTRA_DEVICE_PRIVACY_SEND_LOGS_AUTOMATICALLY = "EXTRA_DEVICE_PRIVACY_SEND_LOGS_AUTOMATICALLY";

	private static final String ACTION_DEVICE_SET_BLUETOOTH_ENABLED = "ACTION_DEVICE_SET_BLUETOOTH_ENABLED";
	public static final String ACTION_DEVICE_SET_BLUETOOTH_ENABLED_FINISHED = "com.solnenix.jalvazo.services.ACTION_DEVICE_SET_BLUETOOTH_ENABLED_FINISHED";

	private static final String ACTION_DEVICE_SET_MODE = "ACTION_DEVICE_SET_MODE";

	private static final String ACTION_DEVICE_SET_BRIGHTNESS = "ACTION_DEVICE_SET_BRIGHTNESS";

	private static final String ACTION_APPS_REPO_UPDATE = "ACTION_APPS_REPO_UPDATE";


	/**
	 * Holds the exception caught by a handler. It is set only on the failure path, so receivers
	 * can tell failure from success by whether this extra is present.
	 */
	public static final String EXTRA_EXCEPTION = "com.solnenix.jalvazo.extras.EXTRA_EXCEPTION";
	/**
	 * Public because the name is read back under this key by onActionSetDeviceName. Only null is
	 * rejected, so an empty name still reaches the device.
	 */
	public static final String EXTRA_DEVICE_NAME = ".extra.DEVICE_NAME";
	/**
	 * Mode string extra. setMode writes it, the mode handler rejects null, and the same key
	 * carries the mode in the result broadcast on success.
	 */
	private static final String EXTRA_DEVICE_MODE2 = ".extra.DEVICE_MODE";
	/**
	 * Brightness value and automatic flag share one action. The handler reads the value with a -1
	 * default and lets the flag override it.
	 */
	private static final String EXTRA_DEVICE_BRIGHTNESS = ".extra.DEVICE_BRIGHTNESS";
	private static final String EXTRA_DEVICE_BRIGHTNESS_AUTOMATIC = ".extra.DEVICE_BRIGHTNESS_AUTOMATIC";
	/**
	 * Volume is read with -1 as the "missing" default, so a volume of exactly -1 is rejected as
	 * not passed, while 0 is accepted.
	 */
	private static final String EXTRA_DEVICE_VOLUME = ".extra.DEVICE_VOLUME";
	/**
	 * Bluetooth flag. It is read with a false default and echoed in the result broadcast on
	 * success.
	 */
	private static final String EXTRA_DEVICE_BLUETOOTH_ENABLED2 = ".extra.DEVICE_BLUETOOTH_ENABLED";
	private static final String EXTRA_DEVICE_SCREENSAVER = ".extra.DEVICE_SCREENSAVER";
	private static final String EXTRA_DEVICE_TIME = ".extra.DEVICE_TIME";
	public static final String ACTION_DEVICE_SET_NAME_FINISHED = "com.solnenix.jalvazo.services.ACTION_DEVICE_SET_NAME_FINISHED";
	public static final String ACTION_DEVICE_SET_SCREENSAVER_FINISHED = "com.solnenix.jalvazo.services.ACTION_DEVICE_SET_SCREENSAVER_FINISHED";
	public static final String ACTION_DEVICE_SET_TIME_FINISHED = "com.solnenix.jalvazo.services.ACTION_DEVICE_SET_TIME_FINISHED";
	/**
	 * Parcelable display-text payload. The display-text handler throws before any request when it
	 * is absent.
	 */
	private static final String EXTRA_DISPLAY_TEXT = ".extra.DEVICE_DISPLAY_TEXT";
	/**
	 * Boolean indicator state. A missing extra reads as false and is then sent to the device as
	 * the string "false".
	 */
	private static final String EXTRA_SET_WIFI_INDICATOR_STATE = ".extra.SET_WIFI_INDICATOR_STATE";
	public static final String ACTION_DEVICE_SETUP_CANCEL_REQUEST_FINISHED = "com.solnenix.jalvazo.services.ACTION_DEVICE_SETUP_CANCEL_REQUEST_FINISHED";
	public static final String ACTION_DEVICE_SET_MODE_FINISHED = "com.solnenix.jalvazo.services.ACTION_DEVICE_SET_MODE_FINISHED";
	public static final String ACTION_DEVICE_SET_BRIGHTNESS_FINISHED = "com.solnenix.jalvazo.services.ACTION_DEVICE_SET_BRIGHTNESS_FINISHED";
	public static final String ACTION_DEVICE_SET_VOLUME_FINISHED = "com.solnenix.jalvazo.services.ACTION_DEVICE_SET_VOLUME_FINISHED";
	public static final String ACTION_DEVICE_SET_DISPLAY_TEXT_FINISHED = "com.solnenix.jalvazo.services.ACTION_DEVICE_SET_DISPLAY_TEXT_FINISHED";


	/**
	 * Parcelable Wi-Fi settings read by onActionSetDeviceWifiConnection, which throws when the
	 * extra is absent.
	 */
	private static final String EXTRA_WIFI_INFO = ".extras.WIFI_INFO";

    /**
     * Set once in onCreate and used by every handler except the apps repo update, which sends no
     * broadcast.
     */
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Android creates services by calling a public no-argument constructor, which is why this
	 * constructor exists even though no code here calls it.
	 */
	@SuppressWarnings("unused")
	public DeviceSettingsService()
	{
		super();
	}

	/**
	 * Sends the text passed in the display text extra to the device.
	 *
	 * @param intent
	 * Contains the {@link #EXTRA_DISPLAY_TEXT} extra.
	 */
	private void onActionDeviceDisplayTextSet(final Intent intent) {
		// checkAccountAndDevice throws before the result intent exists. Bad account or device
		// extras therefore end the request with an exception and no broadcast.
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
		final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		final DeviceInfoDisplayText displayText = intent.getParcelableExtra(EXTRA_DISPLAY_TEXT);
		if (displayText == null) {
			throw new IllegalArgumentException("EXTRA_DEVICE_DISPLAY_TEXT is null");
		}

		// The result intent is built before the call, so the catch block can attach the exception
		// and both paths send the same single broadcast.
		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SET_DISPLAY_TEXT_FINISHED);

		// This call is wrapped in a catch of Exception, so runtime failures from the request are
		// also logged and reported through EXTRA_EXCEPTION, not thrown out of onHandleIntent.
		try {
			JalvaZo.Display.setText(
					this,
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account,
					device,
					displayText);
		}  catch (Exception e) {
			Logger.error(TAG, "onActionDeviceDisplayTextSet() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	/**
	 * Checks only that account and device are present, with RuntimeException. Unlike
	 * checkAccountAndDevice, it does not check device.host.
	 */
	private void onActionSetWifiIndicatorState(Intent intent) {
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
		if (account == null) {
			throw new RuntimeException("EXTRA_ACCOUNT is null or not passed");
		}

		final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		if (device == null) {
			throw new RuntimeException("EXTRA_DEVICE is null or not passed");
		}

		final boolean state = intent.getBooleanExtra(EXTRA_SET_WIFI_INDICATOR_STATE, false);

		// Replies with ACTION_DEVICE_SET_WIFI_CONNECTION_FINISHED, so receivers registered for
		// that action get both indicator and Wi-Fi connection results.
		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SET_WIFI_CONNECTION_FINISHED);

		try {
			// The boolean goes to the device as text through String.valueOf, so true becomes
			// "true" and false becomes "false".
			JalvaZo.StatusIndicators.setWifiStatusIndicator(
					getApplicationContext(),
					ApiClientFactory.getInstance(getBaseContext()).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account,
					device,
					String.valueOf(state));
		} catch (CertificateException e) {
			// Only CertificateException is caught here. Anything else the call throws leaves the
			// method before the broadcast line.
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
			e.printStackTrace();
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	private void onActionDeviceSetupCancel(final Intent intent) {
		// Neither the account nor a device is validated here. cancelSetup passes a null device,
		// and a null account goes straight to cancelSetup on the API.
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);

		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SETUP_CANCEL_REQUEST_FINISHED);

		try {
			JalvaZo.Setup.cancelSetup(
					getApplicationContext(),
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionDeviceSetupCancel() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}


	/**
	 * Unlike the other starters, this one takes its action from the caller. onHandleIntent routes
	 * the intent by that string and throws on any action its switch does not list.
	 */
	public static void setWifiIndicatorState(
			Context context,
			String tag,
			final String action,
			final AccountVO account,
			final DeviceVO device,
			final boolean state) {
		Intent intent = buildIntent(context, tag, action, account, device);
		intent.putExtra(EXTRA_SET_WIFI_INDICATOR_STATE, state);
		context.startService(intent);
	}

	public static void cancelSetup(
			final Activity activity,
			final AccountVO account
	) {
		// The tag is null, so buildIntent sets the cancel-pending flag to false. The device extra
		// is null because cancelling setup needs only the account.
		activity.startService(buildIntent(activity, null, ACTION_DEVICE_SETUP_CANCEL, account, null));
	}

	/**
	 * Requests with this action get no result broadcast, so callers learn of failure only from the
	 * log.
	 */
	public static void startAppsRepoUpdate(Activity activity, AccountVO account, DeviceVO device) {
		Intent intent = buildIntent(activity, null, ACTION_APPS_REPO_UPDATE, account, device);
		activity.startService(intent);
	}


	/**
	 * Checks run in order account, device, then host, and the first one that fails throws. For
	 * example, a device with an empty host string fails the third check even when the account is
	 * present.
	 */
	private void checkAccountAndDevice(AccountVO account, DeviceVO device) {
		if (account == null) {
			throw new IllegalArgumentException("EXTRA_ACCOUNT is null or not passed");
		} else if (device == null) {
			throw new IllegalArgumentException("EXTRA_DEVICE is null or not passed");
		} else if (TextUtils.isEmpty(device.host)) {
			throw new IllegalArgumentException("Device host should not be null nor empty");
		}
	}

	/**
	 * Every starter goes through this method, so each request carries the same five extras.
	 * Account and device are written even when null, and handlers read them back as null.
	 */
	private static Intent buildIntent(
			Context context,
			String tag,
			String action,
			AccountVO account,
			DeviceVO device) {
		final Intent intent = new Intent(context, DeviceSettingsService.class);
		intent.setAction(action);
		// The tag and the cancel flag below travel under full literal keys, unlike the short
		// private extra keys above. A null tag is stored as null.
		intent.putExtra("com.solnenix.jalvazo.services.CancelableThreadPoolIntentService.extras.TAG", tag);
		intent.putExtra(EXTRA_ACCOUNT, account);
		intent.putExtra(EXTRA_DEVICE, device);
		// a tagged request cancels the pending tasks with the same tag
		intent.putExtra("com.solnenix.jalvazo.services.CancelableThreadPoolIntentService.extras.CANCEL_PENDING_TASKS", tag != null);
		return intent;
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String action = intent.getAction();

		// An intent without an action cannot be routed, so it fails here before any handler runs.
		if (action == null) {
			throw new IllegalArgumentException("Intent action must not be null");
		}

		// Each case maps one action constant to one handler. A new action needs both a constant
		// and a case here, otherwise the default branch throws IllegalArgumentException.
		switch (action) {
			case ACTION_SET_WIFI_INDICATOR_STATE:
				onActionSetWifiIndicatorState(intent);
				break;

			case ACTION_DEVICE_SET_NAME:
				onActionSetDeviceName(intent);
				break;

			case ACTION_DEVICE_SET_REGION:
				onActionSetDeviceRegion(intent);
				break;

			case ACTION_DEVICE_SET_DISPLAY_TEXT:
				onActionDeviceDisplayTextSet(intent);
				break;

			case ACTION_DEVICE_SET_SCREENSAVER:
				onActionSetDeviceScreensaver(intent);
				break;

			case ACTION_DEVICE_SET_TIME:
				onActionSetDeviceTime(intent);
				break;

			case ACTION_DEVICE_SETUP_CANCEL:
				onActionDeviceSetupCancel(intent);
				break;

			case ACTION_DEVICE_SET_VOLUME:
				onActionSetDeviceVolume(intent);
				break;

			case ACTION_FORGET_NETWORK:
				onActionDeviceForgetNetwork(intent);
				break;

			case ACTION_DEVICE_SOFTWARE_UPDATE:
				onActionDeviceSoftwareUpdate(intent);
				break;

			case ACTION_DEVICE_SET_WIFI_CONNECTION:
				onActionSetDeviceWifiConnection(intent);
				break;

			case ACTION_DEVICE_PRIVACY_ALLOW_SEND_STATS:
				onActionDevicePrivacyAllowSendStats(intent);
				break;

			case ACTION_DEVICE_PRIVACY_UPDATE:
				onActionDevicePrivacyUpdate(intent);
				break;

			case ACTION_DEVICE_SET_PRIVACY_SEND_LOGS_AUTO:
				onActionDevicePrivacySetSendLogsAuto(intent);
				break;

			case ACTION_DEVICE_SET_BLUETOOTH_ENABLED:
				onActionDeviceBluetoothSetEnabled(intent);
				break;

			case ACTION_DEVICE_SET_MODE:
				onActionSetDeviceMode(intent);
				break;

			case ACTION_DEVICE_SET_BRIGHTNESS:
				onActionSetDeviceBrightness(intent);
				break;

			case ACTION_APPS_REPO_UPDATE:
				onActionAppsRepoUpdate(intent);
				break;

			default:
				throw new IllegalArgumentException("Unhandled action: " + action);
		}
	}

    @Override
    public void onCreate() {
        // The base class is set up first, and then the broadcast manager that the handlers use is
        // stored.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
	 * Sends the new device name to the device.
	 *
	 * @param intent
     *            Contains the {@link #EXTRA_DEVICE_NAME} extra.
	 */
	private void onActionSetDeviceName(final Intent intent)
	{
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		// Invalid account or device throws here, so no request is sent and no result broadcast
		// follows.
		checkAccountAndDevice(account, device);

		final String deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);
		if (deviceName == null) {
			throw new IllegalArgumentException("EXTRA_DEVICE_NAME is null or not passed");
		}
		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SET_NAME_FINISHED);

		try {
			JalvaZo.Device.setDeviceName(
					this,
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account,
					device,
					deviceName);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionSetDeviceName() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	private void onActionSetDeviceRegion(final Intent intent)
	{
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		// Locale text is passed through as given. Only a missing extra is rejected, and the value
		// is echoed only on success.
		final String deviceLocale = intent.getStringExtra(EXTRA_DEVICE_LOCALE);
		if (deviceLocale == null) {
			throw new IllegalArgumentException("EXTRA_DEVICE_LOCALE is null or not passed");
		}
		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SET_REGION_FINISHED);

		try {
			JalvaZo.DeviceLocale.setLocale(
					this,
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account, device, deviceLocale);
			// The echo sits after the call inside try, so it is added only when setLocale returned
			// without throwing.
			actionResultIntent.putExtra(EXTRA_DEVICE_LOCALE, deviceLocale);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionDevicePrivacySetSendLogsAuto() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	/**
	 * Entry point method for requests to set a new region
	 *
	 * @param activity
	 * @param tag
	 * @param account
	 * @param device
	 * @param newRegion
	 */
	public static void setRegion(Activity activity, String tag, AccountVO account, DeviceVO device, String newRegion) {
		// Tagged requests set the cancel-pending flag through buildIntent.
		Intent intent = buildIntent(activity, tag, ACTION_DEVICE_SET_REGION, account, device);
		intent.putExtra(EXTRA_DEVICE_LOCALE, newRegion);
		activity.startService(intent);
		// The analytics event is sent right after the request is queued, before the worker thread
		// runs it, so it is recorded whether or not the device call later succeeds.
		AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(activity), "Device Settings", "Date & Time Change");
	}

	/**
	 * Sends the new screensaver settings to the device.
	 *
	 * @param intent
     *            Contains the {@link #EXTRA_DEVICE_SCREENSAVER} extra.
	 */
	private void onActionSetDeviceScreensaver(final Intent intent)
	{
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		// A missing screensaver payload throws before any request, so no result broadcast follows.
		final DeviceInfoScreensaver deviceScreensaver = intent.getParcelableExtra(EXTRA_DEVICE_SCREENSAVER);
		if (deviceScreensaver == null) {
			throw new IllegalArgumentException("EXTRA_DEVICE_SCREENSAVER is null");
		}

		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SET_SCREENSAVER_FINISHED);

		try {
			JalvaZo.Screensaver.setScreensaver(
					this,
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account,
					device,
					deviceScreensaver);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionSetDeviceBrightness() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	/**
	 * Sends the new clock settings to the device.
	 *
	 * @param intent
     *            Contains the {@link #EXTRA_DEVICE_TIME} extra.
	 */
	private void onActionSetDeviceTime(final Intent intent)
	{
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		// Clock settings arrive as a parcelable. A missing one is rejected here with no broadcast.
		final DeviceInfoClock deviceTime = intent.getParcelableExtra(EXTRA_DEVICE_TIME);
		if (deviceTime == null) {
			throw new IllegalArgumentException("EXTRA_DEVICE_TIME is null or not passed");
		}

		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SET_TIME_FINISHED);

		try {
			JalvaZo.Clock.setTime(
					this,
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account,
					device,
					deviceTime);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionSetDeviceTime() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	/**
	 * Sends the new volume to the device.
	 *
	 * @param intent
     *            Contains the {@link #EXTRA_DEVICE_VOLUME} extra.
	 */
	private void onActionSetDeviceVolume(final Intent intent) {
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		// Example: setVolume(..., 0) passes and sends 0, while setVolume(..., -1) or an intent
		// without the extra throws here.
		final int deviceVolume = intent.getIntExtra(EXTRA_DEVICE_VOLUME, -1);
		if (deviceVolume == -1) {
			throw new IllegalArgumentException("EXTRA_DEVICE_VOLUME is invalid or not passed");
		}

		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SET_VOLUME_FINISHED);

		try {
			JalvaZo.Audio.setVolume(
					this,
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account,
					device,
					deviceVolume);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionSetDeviceVolume() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	/**
	 * Entry point method for requests to set the volume
	 *
	 * @param context
	 * @param tag
	 * @param account
	 * @param device
	 * @param volume
	 */
	public static void setVolume(Context context, String tag, AccountVO account, DeviceVO device, int volume) {
		// The volume is stored as an int extra that the volume handler reads with a -1 default.
		Intent intent = buildIntent(context, tag, ACTION_DEVICE_SET_VOLUME, account, device);
		intent.putExtra(EXTRA_DEVICE_VOLUME, volume);
		context.startService(intent);
	}

	public static void forgetNetwork(
			final Activity activity,
			String tag,
			final AccountVO account,
			final DeviceVO device
	) {
		// The request is queued before the analytics event, and the event's label is fixed as
		// "Forget".
		activity.startService(buildIntent(activity, tag, ACTION_FORGET_NETWORK, account, device));
		AnalyticsUtils.sendEventWithLabel(
				AnalyticsUtils.getTracker(activity),
				"Device Settings",
				"Wi-Fi",
				"Forget");
	}

	private void onActionDeviceForgetNetwork(final Intent intent) {
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		final Intent actionResultIntent = new Intent(ACTION_FORGET_NETWORK_FINISHED);

		try {
			// With the short JALVAZO_ULTRA_FAST timeout, a device that stops answering ends in a
			// socket error quickly. The catch below treats that error as success and marks the
			// device offline, just as the success path does.
			JalvaZo.Wifi.forgetNetwork(
					getApplicationContext(),
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_ULTRA_FAST,
					account,
					device);
			// On a normal return the device is marked offline in the content provider, matching
			// the socket-error path below.
			DeviceUtils.setDeviceOffline(getContentResolver(), device.id);
		} catch (IOException | CertificateException e) {
			// the device drops its connection after forgetting the network
			if (e instanceof SocketException || e instanceof SocketTimeoutException) {
				DeviceUtils.setDeviceOffline(getContentResolver(), device.id);
			} else {
				// Failures other than a socket error or timeout leave the device row unchanged and
				// are reported through EXTRA_EXCEPTION.
				Logger.error(TAG, "onActionDeviceForgetNetwork() failed", e);
				actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
			}
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	/**
	 * Entry point method for requests to start a device software update
	 *
	 * @param activity
	 * @param account
	 * @param device
	 */
	public static void startSoftwareUpdate(final Activity activity, final AccountVO account, final DeviceVO device) {
		// The tag is null, so this request sets no cancel-pending flag for other tasks.
		activity.startService(buildIntent(activity, null, ACTION_DEVICE_SOFTWARE_UPDATE, account, device));
		AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(activity), "Device Settings", "Software Update");
	}

	private void onActionDeviceSoftwareUpdate(final Intent intent) {
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SOFTWARE_UPDATE_REQUEST_FINISHED);

		try {
			JalvaZo.Device.softwareUpdate(
					this,
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account,
					device);
			// After the update request is accepted, the device row is marked offline and its
			// stored connect exception is cleared. The capacity of 2 matches the two columns
			// written.
			ContentValues values = new ContentValues(2);
			values.put("device_is_online", false);
			values.putNull("device_connect_exception");
			// The URI is built from device.id and no selection is given, so only that device's row
			// is updated.
			getContentResolver().update(ProviderContract.Devices.buildUriFromId(device.id), values, null, null);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionDeviceSoftwareUpdate() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	/**
	 * Asks the device to update its apps repository; failures are only logged.
	 *
	 * @param intent
	 */
	private void onActionAppsRepoUpdate(final Intent intent) {
		// Validation still throws on bad extras. Device call failures, however, are only logged,
		// because this handler sends no broadcast.
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
		final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		try {
			JalvaZo.Apps.repoUpdate(
					this,
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account,
					device);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionAppsRepoUpdate() failed", e);
		}
	}

	private void onActionSetDeviceWifiConnection(Intent intent) {
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		// Wi-Fi settings are required, and a missing parcelable throws before any request.
		final DeviceInfoWifi wifiInfo = intent.getParcelableExtra(EXTRA_WIFI_INFO);
		if (wifiInfo == null) {
			throw new IllegalArgumentException("EXTRA_WIFI_INFO is null or not passed");
		}

		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SET_WIFI_CONNECTION_FINISHED);

		try {
			// The application context is passed here, while the request factory is built from the
			// service itself.
			JalvaZo.Wifi.connectToNetwork(
					getApplicationContext(),
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account,
					device,
					wifiInfo);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionSetDeviceWifiConnection() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	public static void setDisplayText(
			final Context context,
			final String tag,
			final AccountVO account,
			final DeviceVO device,
			final DeviceInfoDisplayText onscreenText) {
		// The display-text payload goes under EXTRA_DISPLAY_TEXT, which the handler requires to be
		// non-null.
		final Intent intent = buildIntent(context, tag, ACTION_DEVICE_SET_DISPLAY_TEXT, account, device);
		intent.putExtra(EXTRA_DISPLAY_TEXT, onscreenText);
		context.startService(intent);
	}

	/**
	 * Sends the "allow sending of stats" privacy setting to the device.
	 *
	 * @param intent
     *            Contains the {@link #EXTRA_DEVICE_PRIVACY_ALLOW_SEND_STATS} extra.
	 */
	private void onActionDevicePrivacyAllowSendStats(final Intent intent) {
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		// A missing flag reads as false, and a missing version reads as -999. Both are sent to the
		// device unchecked.
		final boolean allowSendStats = intent.getBooleanExtra(EXTRA_DEVICE_PRIVACY_ALLOW_SEND_STATS, false);
		final Integer privacyStatsVersion = intent.getIntExtra(EXTRA_DEVICE_PRIVACY_STATS_VERSION, -999);

		final Intent actionResultIntent = new Intent(ACTION_DEVICE_PRIVACY_ALLOW_SEND_STATS_FINISHED);

		try {

			JalvaZo.Privacy.setSendStats(this,
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account, device, privacyStatsVersion, allowSendStats);

			// Only the flag is echoed on success, not the version.
			actionResultIntent.putExtra(EXTRA_DEVICE_PRIVACY_ALLOW_SEND_STATS, allowSendStats);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionDevicePrivacyAllowSendStats() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	public static void updatePrivacy(
			final Activity activity,
			final String tag,
			final AccountVO account,
			final DeviceVO device,
			final ConfirmedDevicePrivacy privacy) {
		// The privacy object is added without a check, and the handler below does not check it
		// either.
		final Intent intent = buildIntent(activity, tag, ACTION_DEVICE_PRIVACY_UPDATE, account, device);
		intent.putExtra(EXTRA_DEVICE_PRIVACY_UPDATE_OBJECT, privacy);
		activity.startService(intent);
	}

	/**
	 * Sends the confirmed privacy settings to the device.
	 *
	 * @param intent
     *            Contains the {@link #EXTRA_DEVICE_PRIVACY_UPDATE_OBJECT} extra.
	 */
	private void onActionDevicePrivacyUpdate(Intent intent)
	{
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		// This value is not null-checked. A null goes to updatePrivacy, and on success a null
		// extra is echoed back.
		final ConfirmedDevicePrivacy updateObject = intent.getParcelableExtra(EXTRA_DEVICE_PRIVACY_UPDATE_OBJECT);

		final Intent actionResultIntent = new Intent(ACTION_DEVICE_PRIVACY_UPDATE_FINISHED);

		try {

			JalvaZo.Privacy.updatePrivacy(this,
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account, device, updateObject);

			actionResultIntent.putExtra(EXTRA_DEVICE_PRIVACY_UPDATE_OBJECT, updateObject);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionDevicePrivacyAllowSendStats() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	/**
	 * Sends the "send crash logs automatically" privacy setting to the device.
	 *
	 * @param intent
     *            Contains the {@link #EXTRA_DEVICE_PRIVACY_SEND_LOGS_AUTOMATICALLY} extra.
	 */
	private void onActionDevicePrivacySetSendLogsAuto(final Intent intent)
	{
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		// A missing flag reads as false, and a missing crash version reads as -999. Both are
		// passed through unchecked.
		final boolean sendLogsAutomatically = intent.getBooleanExtra(EXTRA_DEVICE_PRIVACY_SEND_LOGS_AUTOMATICALLY, false);
		final Integer privacyCrashVersion = intent.getIntExtra(EXTRA_DEVICE_PRIVACY_CRASH_VERSION, -999);

		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SET_PRIVACY_SEND_LOGS_AUTO_FINISHED);

		try {

			JalvaZo.Privacy.setSendCrashLogs(this,
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account, device, privacyCrashVersion, sendLogsAutomatically);

			// The flag is echoed only when setSendCrashLogs returned normally.
			actionResultIntent.putExtra(EXTRA_DEVICE_PRIVACY_SEND_LOGS_AUTOMATICALLY, sendLogsAutomatically);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionDevicePrivacySetSendLogsAuto() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	public static void setBluetoothEnabled(final Activity activity, String tag, final AccountVO account, final DeviceVO device, final boolean bluetoothActive) {
		final Intent intent = buildIntent(activity, tag, ACTION_DEVICE_SET_BLUETOOTH_ENABLED, account, device);
		// The flag travels under EXTRA_DEVICE_BLUETOOTH_ENABLED2, the same key the handler reads
		// and echoes.
		intent.putExtra(EXTRA_DEVICE_BLUETOOTH_ENABLED2, bluetoothActive);
		activity.startService(intent);
		// The analytics label comes from AnalyticsUtils.enabledLabel for the requested state, sent
		// right after queuing and before the device answers.
		AnalyticsUtils.sendEventWithLabel(
				AnalyticsUtils.getTracker(activity),
				"Device Settings",
				"Bluetooth Toggle",
				AnalyticsUtils.enabledLabel(bluetoothActive));
	}

	/**
	 * Sends the Bluetooth on/off state to the device.
	 *
	 * @param intent
     *            Contains the {@link #EXTRA_DEVICE_BLUETOOTH_ENABLED2} extra.
	 */
	private void onActionDeviceBluetoothSetEnabled(final Intent intent)
	{
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		// A missing flag reads as false, so an intent without it asks the device to turn Bluetooth
		// off.
		final boolean bluetoothActive = intent.getBooleanExtra(EXTRA_DEVICE_BLUETOOTH_ENABLED2, false);
		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SET_BLUETOOTH_ENABLED_FINISHED);

		try {
			JalvaZo.Bluetooth.setActive(
					this,
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account, device, bluetoothActive);
			// The requested state is echoed only after setActive returns, so receivers see it only
			// on success.
			actionResultIntent.putExtra(EXTRA_DEVICE_BLUETOOTH_ENABLED2, bluetoothActive);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionDeviceBluetoothSetEnabled() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	public static void setMode(
			final Activity activity,
			final String tag,
			final AccountVO account,
			final DeviceVO device,
			final String mode) {
		final Intent intent = buildIntent(activity, tag, ACTION_DEVICE_SET_MODE, account, device);
		intent.putExtra(EXTRA_DEVICE_MODE2, mode);
		activity.startService(intent);
		// The analytics label comes from AnalyticsUtils.modeLabel for the requested mode string.
		AnalyticsUtils.sendEventWithLabel(
				AnalyticsUtils.getTracker(activity),
				"Device Settings",
				"Mode Change",
				AnalyticsUtils.modeLabel(mode));
	}

	/**
	 * Sends the new mode to the device and stores it locally on success.
	 *
	 * @param intent
     *            Contains the {@link #EXTRA_DEVICE_MODE2} extra.
	 */
	private void onActionSetDeviceMode(final Intent intent) {
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		final String deviceMode = intent.getStringExtra(EXTRA_DEVICE_MODE2);
		// Only null is rejected. Any other string, including an empty one, is sent to the device.
		if (deviceMode == null) {
			throw new IllegalArgumentException("EXTRA_DEVICE_MODE is null or not passed");
		}

		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SET_MODE_FINISHED);

		try {
			JalvaZo.Device.setMode(
					this,
					ApiClientFactory.getInstance(this).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT,
					account,
					device,
					deviceMode);
			// The local copy is updated only after the device accepted the mode. On failure the
			// stored mode stays as it was, and the exception is reported.
			DeviceUtils.updateDeviceMode(getContentResolver(), device, deviceMode);
			actionResultIntent.putExtra(EXTRA_DEVICE_MODE2, deviceMode);
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionSetDeviceMode() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}

		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	public static void setName(
			final Context context,
			final String tag,
			final AccountVO account,
			final DeviceVO device,
			final String name)
	{
		// The name goes under EXTRA_DEVICE_NAME, which the name handler rejects only when null.
		final Intent intent = buildIntent(context, tag, ACTION_DEVICE_SET_NAME, account, device);
		intent.putExtra(EXTRA_DEVICE_NAME, name);
		context.startService(intent);
	}

	public static void setScreensaver(
			final Context context,
			final String tag,
			final AccountVO account,
			final DeviceVO device,
			final DeviceInfoScreensaver deviceScreensaver) {
		// The screensaver payload goes under EXTRA_DEVICE_SCREENSAVER, which the handler requires
		// to be non-null.
		final Intent intent = buildIntent(context, tag, ACTION_DEVICE_SET_SCREENSAVER, account, device);
		intent.putExtra(EXTRA_DEVICE_SCREENSAVER, deviceScreensaver);
		context.startService(intent);
	}

	/**
	 * Sends either automatic brightness or a fixed brightness value to the device.
	 *
	 * @param intent
     *            Contains the {@link #EXTRA_DEVICE_BRIGHTNESS} or {@link #EXTRA_DEVICE_BRIGHTNESS_AUTOMATIC} extra.
	 */
	private void onActionSetDeviceBrightness(final Intent intent) {
		final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
		checkAccountAndDevice(account, device);

		// Example: setBrightnessAutomatic sends only the flag, so the value reads -1 but passes
		// because the flag is true. setBrightness(..., 40) has the flag false and a value of 40
		// and passes. setBrightness(..., -1) throws.
		final boolean brightnessAutomatic = intent.getBooleanExtra(EXTRA_DEVICE_BRIGHTNESS_AUTOMATIC, false);
		final int deviceBrightness = intent.getIntExtra(EXTRA_DEVICE_BRIGHTNESS, -1);
		if (!brightnessAutomatic && deviceBrightness == -1) {
			throw new IllegalArgumentException("EXTRA_DEVICE_BRIGHTNESS is invalid or not passed");
		}

		final Intent actionResultIntent = new Intent(ACTION_DEVICE_SET_BRIGHTNESS_FINISHED);

		try {
			// The automatic branch always sends the literal true and ignores any brightness value.
			// The other branch sends the stored value.
			if (brightnessAutomatic) {
				JalvaZo.Display.setBrightnessAutomatic(
						this,
						ApiClientFactory.getInstance(this).getPlainRequestFactory(),
						RequestTimeout.JALVAZO_DEFAULT,
						account,
						device,
						true);
			} else {
				JalvaZo.Display.setBrightness(
						this,
						ApiClientFactory.getInstance(this).getPlainRequestFactory(),
						RequestTimeout.JALVAZO_DEFAULT,
						account,
						device,
						deviceBrightness);
			}
		} catch (IOException | CertificateException e) {
			Logger.error(TAG, "onActionSetDeviceBrightness() failed", e);
			actionResultIntent.putExtra(EXTRA_EXCEPTION, e);
		}
		localBroadcastManager.sendBroadcast(actionResultIntent);
	}

	public static void setBrightness(
			Context context,
			final String tag,
			final AccountVO account,
			final DeviceVO device,
			int brightness) {
		// Uses the same action as setBrightnessAutomatic, so both kinds of request are answered
		// with ACTION_DEVICE_SET_BRIGHTNESS_FINISHED.
		final Intent intent = buildIntent(context, tag, ACTION_DEVICE_SET_BRIGHTNESS, account, device);
		intent.putExtra(EXTRA_DEVICE_BRIGHTNESS, brightness);
		context.startService(intent);
	}

	public static void setBrightnessAutomatic(final Context context, final String tag, final AccountVO account, final DeviceVO device) {
		final Intent intent = buildIntent(context, tag, ACTION_DEVICE_SET_BRIGHTNESS, account, device);
		// Only the flag is written, so the handler takes the automatic branch whatever the default
		// brightness value is.
		intent.putExtra(EXTRA_DEVICE_BRIGHTNESS_AUTOMATIC, true);
		context.startService(intent);
	}
}
