/*
 * Runs app and widget operations against a remote device in the background, and reports each
 * outcome as a local broadcast. The public static send/start methods build an explicit intent for
 * this service with an action constant and extras (account, device or device id, widget, payload),
 * start the service, and some also log an analytics event. onHandleIntent routes each intent by
 * action to a handle method. That method checks the extras, gets the DeviceVO (from the content
 * resolver by id, or straight from the extras), calls the matching JalvaZo.Apps request and
 * broadcasts a result intent. A failed request is reported either as an exception extra or inside
 * a RequestResult, depending on the handler.
 */
package com.solnenix.jalvazo.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import service.BaseIntentService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.CollectionUtils;
import util.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.device.DeviceAppWidgetMode;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.store.StoreApp;
import com.solnenix.jalvazo.utils.DeviceUtils;
import com.solnenix.jalvazo.utils.ParcelableMapContainer;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unchecked"})
public final class WidgetManagerService extends BaseIntentService {

  // Request actions use short names and are matched against the intent action in onHandleIntent.
  // The result broadcasts, such as the next constant, use the package-qualified name.
  public static final String ACTION_APP_INSTALL = "ACTION_APP_INSTALL";

  // Broadcast after an install attempt. It carries the account, the device and the StoreApp, plus
  // the exception extra if the request threw.
  private static final String ACTION_APP_INSTALL_REQUEST_SENT = "com.solnenix.jalvazo.services.ACTION_APP_INSTALL_REQUEST_SENT";

  public static final String ACTION_APP_UPDATE = "ACTION_APP_UPDATE";

  // Private, so sendAppsStatusFlush is the only way to queue this request.
  private static final String ACTION_APPS_STATUS_FLUSH = "ACTION_APPS_STATUS_FLUSH";

  // The flush result broadcast carries no account or device, only an exception when one occurred.
  private static final String ACTION_APPS_STATUS_FLUSH_FINISHED = "com.solnenix.jalvazo.services.ACTION_APPS_STATUS_FLUSH_FINISHED";

  private static final String ACTION_APP_UPDATE_REQUEST_SENT = "com.solnenix.jalvazo.services.ACTION_APP_UPDATE_REQUEST_SENT";

  public static final String ACTION_UPDATE_ALARMS_SETTINGS = "ACTION_UPDATE_ALARMS_SETTINGS";

  // This result also echoes the widget, so receivers can tell which widget's alarm settings were
  // sent.
  private static final String ACTION_UPDATE_ALARMS_SETTINGS_FINISHED = "com.solnenix.jalvazo.services.ACTION_UPDATE_ALARMS_SETTINGS_FINISHED";

  public static final String ACTION_WIDGET_CLONE = "ACTION_WIDGET_CLONE";

  private static final String ACTION_WIDGET_CLONE_FINISHED = "com.solnenix.jalvazo.services.ACTION_WIDGET_CLONE_FINISHED";

  public static final String ACTION_WIDGET_DELETE = "ACTION_WIDGET_DELETE";

  private static final String ACTION_WIDGET_DELETE_FINISHED = "com.solnenix.jalvazo.services.ACTION_WIDGET_DELETE_FINISHED";

  public static final String ACTION_WIDGETS_SET_MODE = "ACTION_WIDGETS_SET_MODE";

  private static final String ACTION_WIDGETS_SET_MODE_FINISHED = "com.solnenix.jalvazo.services.ACTION_WIDGETS_SET_MODE_FINISHED";

  // Private; sendWidgetAction is the only builder of this action.
  private static final String ACTION_WIDGET_ACTION_PERFORM = "ACTION_WIDGET_ACTION_PERFORM";

  // Unlike most result actions, this one reports failure as a RequestResult under ".extra.RESULT",
  // not as the exception extra.
  private static final String ACTION_WIDGET_ACTION_PERFORM_FINISHED = "com.solnenix.jalvazo.services.ACTION_WIDGET_ACTION_PERFORM_FINISHED";

  public static final String ACTION_WIDGET_SHOW = "ACTION_WIDGET_SHOW";

  private static final String ACTION_WIDGET_SHOW_FINISHED = "com.solnenix.jalvazo.services.ACTION_WIDGET_SHOW_FINISHED";

  public static final String ACTION_WIDGET_UPDATE_SETTINGS = "ACTION_WIDGET_UPDATE_SETTINGS";

  private static final String ACTION_WIDGET_UPDATE_SETTINGS_FINISHED = "com.solnenix.jalvazo.services.ACTION_WIDGET_UPDATE_SETTINGS_FINISHED";

  public static final String ACTION_WIDGETS_SET_ORDER = "ACTION_WIDGETS_SET_ORDER";

  public static final String ACTION_WIDGETS_SET_ORDER_FINISHED = "com.solnenix.jalvazo.services.ACTION_WIDGETS_SET_ORDER_FINISHED";

  // Account, device, device id and app extras use literal keys inline rather than constants, so
  // renaming these constants does not change those keys.
  private static final String EXTRA_APP_PACKAGE_NAMES = "EXTRA_APP_PACKAGE_NAMES";

  private static final String EXTRA_DEVICE_MODE = "EXTRA_DEVICE_MODE";

  // Used both in request intents and in some result broadcasts, so senders and receivers must
  // agree on this key.
  private static final String EXTRA_DEVICE_APP_WIDGET = "EXTRA_DEVICE_APP_WIDGET";

  // Holds the parcelable mode object, while EXTRA_DEVICE_MODE holds the plain string mode; the
  // set-mode request carries both.
  private static final String EXTRA_DEVICE_APP_WIDGET_MODE = "EXTRA_DEVICE_APP_WIDGET_MODE";

  // Value is a ParcelableMapContainer that wraps the settings map, not the map itself.
  private static final String EXTRA_WIDGET_SETTINGS = "EXTRA_WIDGET_SETTINGS";

  private static final String EXTRA_WIDGET_UUIDS = "EXTRA_WIDGET_UUIDS";

  private static final String EXTRA_WIDGET_ACTION_KEY = "EXTRA_WIDGET_ACTION_KEY";

  private static final String TAG = "WidgetManagerService";

  // Created in onCreate, which Android calls before any intent is delivered. Every handler sends
  // its result through it, and the broadcasts stay within the app process.
  private LocalBroadcastManager resultSender;

  // Explicit intent whose component is this service, so startService reaches it whatever the
  // action string is.
  @NonNull
  private static Intent newServiceIntent(@NonNull Context context, @NonNull String action) {
    final Intent intent = new Intent(context, WidgetManagerService.class);
    intent.setAction(action);
    return intent;
  }

  // Result broadcasts carry no component and are matched by action only. Account and device go
  // under the same keys the request intents use.
  @NonNull
  private Intent createActionIntent(@NonNull String action, @NonNull AccountVO account, @NonNull DeviceVO device) {
    final Intent intent = new Intent(action);
    intent.putExtra("EXTRA_ACCOUNT", account);
    intent.putExtra("EXTRA_DEVICE", device);
    return intent;
  }

  // Result is null when the request succeeded without producing a RequestResult, as in
  // handleWidgetActionPerform. It may also hold a returned result or a wrapped exception.
  @NonNull
  private Intent createFinishedIntent(@NonNull String action, @NonNull AccountVO account, @NonNull DeviceVO device, @Nullable RequestResult result) {
    final Intent intent = createActionIntent(action, account, device);
    intent.putExtra(".extra.RESULT", result);
    return intent;
  }

  // Cancel-pending is stored as true only when a tag is also given. For example, tag null with
  // cancelPendingTasks true stores false, while tag "w1" with true stores true. The tag is stored
  // even when null.
  @NonNull
  private static Intent createTaskIntent(@NonNull Context context, @Nullable String tag, boolean cancelPendingTasks, @NonNull String action, @NonNull AccountVO account) {
    final Intent intent = newServiceIntent(context, action);
    intent.putExtra("com.solnenix.jalvazo.services.CancelableThreadPoolIntentService.extras.TAG", tag);
    intent.putExtra("EXTRA_ACCOUNT", account);
    intent.putExtra("com.solnenix.jalvazo.services.CancelableThreadPoolIntentService.extras.CANCEL_PENDING_TASKS", tag != null && cancelPendingTasks);
    return intent;
  }

  // Asks for cancel-pending under the given tag, then wraps the settings map so it can travel as a
  // Parcelable extra. handleWidgetUpdateSettings unwraps it.
  public static void startWidgetSettingsUpdate(@NonNull Context context, @NonNull AccountVO account,
                                               @Nullable String tag, long deviceId,
                                               @NonNull DeviceAppWidget widget, @NonNull Map<String, Object> widgetSettings) {
    final Intent intent = createTaskIntent(context, tag, true, ACTION_WIDGET_UPDATE_SETTINGS, account);
    intent.putExtra("EXTRA_DEVICE_ID", deviceId);
    intent.putExtra(EXTRA_DEVICE_APP_WIDGET, widget);
    intent.putExtra(EXTRA_WIDGET_SETTINGS, new ParcelableMapContainer(widgetSettings));
    context.startService(intent);
  }

  // Checks run in order: account, device lookup, host, app. A missing device or host returns after
  // logging, before the app extra is checked, and nothing is broadcast. The device id defaults to
  // -1 and is passed to getById without a -1 check.
  private void handleAppInstall(@NonNull Intent intent) {
    final AccountVO account = intent.getParcelableExtra("EXTRA_ACCOUNT");
    if (account == null) {
      throw new IllegalArgumentException("EXTRA_ACCOUNT is null or not passed");
    }

    final long deviceId = intent.getLongExtra("EXTRA_DEVICE_ID", -1);
    final DeviceVO device = DeviceVO.getById(getContentResolver(), deviceId);
    if (device == null) {
      Logger.log(TAG, "No device for id: " + deviceId);
      return;
    }
    if (device.host == null) {
      Logger.log(TAG, "No host for device id: " + deviceId);
      return;
    }

    final StoreApp storeApp = intent.getParcelableExtra("EXTRA_APP");
    if (storeApp == null) {
      throw new IllegalArgumentException("EXTRA_APP is null or not passed");
    }

    // Built before the request, so the same intent goes out whether the install call returns or
    // throws.
    final Intent resultIntent = createActionIntent(ACTION_APP_INSTALL_REQUEST_SENT, account, device);
    resultIntent.putExtra("EXTRA_APP", storeApp);
    // Only IOException and CertificateException are caught. Receivers tell success from failure by
    // whether the exception extra is present, and any other exception leaves the method without a
    // broadcast.
    try {
      JalvaZo.Apps.installApp(this, ApiClientFactory.getInstance(this).getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device, storeApp.getPackage());
    } catch (IOException | CertificateException e) {
      resultIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION", e);
    }

    resultSender.sendBroadcast(resultIntent);
  }

  // Mirrors handleAppInstall, but takes a DeviceApp, identifies it by getPackageName, and answers
  // with ACTION_APP_UPDATE_REQUEST_SENT.
  private void handleAppUpdate(@NonNull Intent intent) {
    final AccountVO account = intent.getParcelableExtra("EXTRA_ACCOUNT");
    if (account == null) {
      throw new IllegalArgumentException("EXTRA_ACCOUNT is null or not passed");
    }

    final long deviceId = intent.getLongExtra("EXTRA_DEVICE_ID", -1);
    final DeviceVO device = DeviceVO.getById(getContentResolver(), deviceId);
    if (device == null) {
      Logger.log(TAG, "No device for id: " + deviceId);
      return;
    }
    if (device.host == null) {
      Logger.log(TAG, "No host for device id: " + deviceId);
      return;
    }

    final DeviceApp app = intent.getParcelableExtra("EXTRA_APP");
    if (app == null) {
      throw new IllegalArgumentException("EXTRA_APP is null or not passed");
    }

    final Intent resultIntent = createActionIntent(ACTION_APP_UPDATE_REQUEST_SENT, account, device);
    resultIntent.putExtra("EXTRA_APP", app);
    try {
      JalvaZo.Apps.updateApp(this, ApiClientFactory.getInstance(this).getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device, app.getPackageName());
    } catch (IOException | CertificateException e) {
      resultIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION", e);
    }

    resultSender.sendBroadcast(resultIntent);
  }

  // Sends the whole package-name list in one flushStatus call. As in the app handlers, a missing
  // device or host logs and returns before the list is checked, so nothing is broadcast.
  private void handleAppsStatusFlush(@NonNull Intent intent) {
    final AccountVO account = intent.getParcelableExtra("EXTRA_ACCOUNT");
    if (account == null) {
      throw new IllegalArgumentException("EXTRA_ACCOUNT is null or not passed");
    }

    final long deviceId = intent.getLongExtra("EXTRA_DEVICE_ID", -1);
    final DeviceVO device = DeviceVO.getById(getContentResolver(), deviceId);
    if (device == null) {
      Logger.log(TAG, "No device for id: " + deviceId);
      return;
    }
    if (device.host == null) {
      Logger.log(TAG, "No host for device id: " + deviceId);
      return;
    }

    final ArrayList<String> packageNames = intent.getStringArrayListExtra(EXTRA_APP_PACKAGE_NAMES);
    if (packageNames == null) {
      throw new IllegalArgumentException("EXTRA_APP_PACKAGE_NAMES must not be null");
    }

    // Plain action intent, without account or device; receivers only learn whether an exception
    // occurred.
    final Intent resultIntent = new Intent(ACTION_APPS_STATUS_FLUSH_FINISHED);
    try {
      JalvaZo.Apps.flushStatus(this, ApiClientFactory.getInstance(this).getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device, packageNames);
    } catch (IOException | CertificateException e) {
      Logger.logFailure(TAG, "onActionAppsStatusFlush() failed", e);
      resultIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION", e);
    }

    resultSender.sendBroadcast(resultIntent);
  }

  // Rejects a missing device id (-1) by throwing, unlike the app handlers. A device id with no
  // stored record is only logged, with no broadcast. The host is not checked here.
  private void handleUpdateAlarmsSettings(Intent intent) {
    final AccountVO account = intent.getParcelableExtra("EXTRA_ACCOUNT");
    if (account == null) {
      throw new IllegalArgumentException("EXTRA_ACCOUNT is null");
    }

    final DeviceAppWidget widget = intent.getParcelableExtra(EXTRA_DEVICE_APP_WIDGET);
    if (widget == null) {
      throw new IllegalArgumentException("EXTRA_WIDGET is null");
    }

    final long deviceId = intent.getLongExtra("EXTRA_DEVICE_ID", -1);
    if (deviceId == -1) {
      throw new IllegalArgumentException("EXTRA_HOST is null or EXTRA_DEVICE_ID is invalid or not passed");
    }

    final DeviceVO device = DeviceVO.getById(getContentResolver(), deviceId);
    if (device == null) {
      Logger.log(TAG, "No device for id: " + deviceId);
      return;
    }

    ParcelableMapContainer container = intent.getParcelableExtra(EXTRA_WIDGET_SETTINGS);
    if (container == null) {
      throw new IllegalArgumentException("EXTRA_WIDGET_SETTINGS must not be null");
    }

    // Unchecked cast of the unwrapped map; the class-level suppression covers it. The values are
    // whatever startAlarmsSettingsUpdate placed in the container.
    Map<String, Object> settings = (Map<String, Object>)container.getMap();

    final Intent resultIntent = new Intent(ACTION_UPDATE_ALARMS_SETTINGS_FINISHED);
    resultIntent.putExtra(EXTRA_DEVICE_APP_WIDGET, widget);
    try {
      // Same API call as handleWidgetUpdateSettings. The two differ in the result action and in
      // this handler echoing the widget.
      JalvaZo.Apps.updateWidgetSettings(this, ApiClientFactory.getInstance(this).getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device, widget, settings);
    } catch (IOException | CertificateException e) {
      Logger.logFailure(TAG, "onActionUpdateAlarmsSettings() failed", e);
      resultIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION", e);
    }

    resultSender.sendBroadcast(resultIntent);
  }

  // Checks every extra before the device lookup, so a bad request throws even when the device no
  // longer exists.
  private void handleWidgetActionPerform(@NonNull Intent intent) {
    final AccountVO account = intent.getParcelableExtra("EXTRA_ACCOUNT");
    if (account == null) {
      throw new IllegalArgumentException("EXTRA_ACCOUNT is null or not passed");
    }

    final long deviceId = intent.getLongExtra("EXTRA_DEVICE_ID", -1);
    if (deviceId == -1) {
      throw new IllegalArgumentException("EXTRA_DEVICE_ID is invalid or not passed");
    }

    final DeviceAppWidget widget = intent.getParcelableExtra(EXTRA_DEVICE_APP_WIDGET);
    if (widget == null) {
      throw new IllegalArgumentException("EXTRA_WIDGET is null or not passed");
    }

    final String actionKey = intent.getStringExtra(EXTRA_WIDGET_ACTION_KEY);
    // TextUtils.isEmpty rejects both null and "", so an empty action key throws instead of
    // reaching the device.
    if (TextUtils.isEmpty(actionKey)) {
      throw new IllegalArgumentException("EXTRA_WIDGET_ACTION_KEY is null, empty, or not passed");
    }

    final DeviceVO device = DeviceVO.getById(getContentResolver(), deviceId);
    if (device == null) {
      Logger.log(TAG, "No DeviceVO for id " + deviceId);
      return;
    }

    // Read so it can be echoed back; receivers can match the broadcast to the sendWidgetAction
    // call that used the same tag.
    final String tag = intent.getStringExtra("com.solnenix.jalvazo.services.CancelableThreadPoolIntentService.extras.TAG");
    RequestResult result = null;
    try {
      JalvaZo.Apps.invokeWidgetAction(this, ApiClientFactory.getInstance(this).getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device, widget, actionKey);
    } catch (Exception e) {
      result = new RequestResult(e);
    }

    final Intent resultIntent = createFinishedIntent(ACTION_WIDGET_ACTION_PERFORM_FINISHED, account, device, result);
    if (tag != null) {
      resultIntent.putExtra("com.solnenix.jalvazo.services.CancelableThreadPoolIntentService.extras.TAG", tag);
    }
    resultSender.sendBroadcast(resultIntent);
  }

  // The device comes from the intent extras, not a content-resolver lookup, so no host or record
  // check happens here. The broadcast carries the RequestResult returned by cloneWidget, or a
  // wrapped CertificateException.
  private void handleWidgetClone(@NonNull Intent intent) {
    final AccountVO account = intent.getParcelableExtra("EXTRA_ACCOUNT");
    if (account == null) {
      throw new IllegalArgumentException("EXTRA_ACCOUNT is null or not passed");
    }

    final DeviceVO device = intent.getParcelableExtra("EXTRA_DEVICE");
    if (device == null) {
      throw new IllegalArgumentException("EXTRA_DEVICE is null or not passed");
    }

    final DeviceAppWidget widget = intent.getParcelableExtra(EXTRA_DEVICE_APP_WIDGET);
    if (widget == null) {
      throw new IllegalArgumentException("EXTRA_WIDGET is null or not passed");
    }

    RequestResult<DeviceAppWidget> result = null;
    try {
      result = JalvaZo.Apps.cloneWidget(this, ApiClientFactory.getInstance(this).getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device, widget);
    } catch (CertificateException e) {
      result = new RequestResult<>(e);
    }

    final Intent resultIntent = createFinishedIntent(ACTION_WIDGET_CLONE_FINISHED, account, device, result);
    resultSender.sendBroadcast(resultIntent);
  }

  // Same flow as handleWidgetClone, but calls deleteWidget and broadcasts
  // ACTION_WIDGET_DELETE_FINISHED.
  private void handleWidgetDelete(@NonNull Intent intent) {
    final AccountVO account = intent.getParcelableExtra("EXTRA_ACCOUNT");
    if (account == null) {
      throw new IllegalArgumentException("EXTRA_ACCOUNT is null or not passed");
    }

    final DeviceVO device = intent.getParcelableExtra("EXTRA_DEVICE");
    if (device == null) {
      throw new IllegalArgumentException("EXTRA_DEVICE is null or not passed");
    }

    final DeviceAppWidget widget = intent.getParcelableExtra(EXTRA_DEVICE_APP_WIDGET);
    if (widget == null) {
      throw new IllegalArgumentException("EXTRA_WIDGET is null or not passed");
    }

    RequestResult<DeviceAppWidget> result = null;
    try {
      result = JalvaZo.Apps.deleteWidget(this, ApiClientFactory.getInstance(this).getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device, widget);
    } catch (CertificateException e) {
      result = new RequestResult<>(e);
    }

    final Intent resultIntent = createFinishedIntent(ACTION_WIDGET_DELETE_FINISHED, account, device, result);
    resultSender.sendBroadcast(resultIntent);
  }

  // Five extras are required, and each one that is missing throws. Both the string mode and the
  // mode object are echoed in the result, so receivers can see which change was attempted.
  private void handleWidgetsSetMode(@NonNull Intent intent) {
    final AccountVO account = intent.getParcelableExtra("EXTRA_ACCOUNT");
    if (account == null) {
      throw new IllegalArgumentException("EXTRA_ACCOUNT is null or not passed");
    }

    final DeviceVO device = intent.getParcelableExtra("EXTRA_DEVICE");
    if (device == null) {
      throw new IllegalArgumentException("EXTRA_DEVICE is null or not passed");
    }

    final DeviceAppWidget widget = intent.getParcelableExtra(EXTRA_DEVICE_APP_WIDGET);
    if (widget == null) {
      throw new IllegalArgumentException("EXTRA_DEVICE_APP_WIDGET must not be null");
    }

    final String deviceMode = intent.getStringExtra(EXTRA_DEVICE_MODE);
    if (deviceMode == null) {
      throw new IllegalArgumentException("EXTRA_DEVICE_MODE must not be null");
    }

    final DeviceAppWidgetMode mode = intent.getParcelableExtra(EXTRA_DEVICE_APP_WIDGET_MODE);
    if (mode == null) {
      throw new IllegalArgumentException("EXTRA_DEVICE_APP_WIDGET_MODE must not be null");
    }

    final Intent resultIntent = new Intent(ACTION_WIDGETS_SET_MODE_FINISHED);
    resultIntent.putExtra(EXTRA_DEVICE_MODE, deviceMode);
    resultIntent.putExtra(EXTRA_DEVICE_APP_WIDGET_MODE, mode);
    // Catches every Exception, logs it, and attaches it to the result, so a broadcast follows any
    // request failure.
    try {
      JalvaZo.Apps.setWidgetMode(this, ApiClientFactory.getInstance(this).getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device, widget, deviceMode, mode);
    } catch (Exception e) {
      Logger.logFailure(TAG, "onActionWidgetModeSet() failed", e);
      resultIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION", e);
    }

    resultSender.sendBroadcast(resultIntent);
  }

  // Device and host come from the extras, and a null host throws here. The app handlers log and
  // return instead.
  private void handleWidgetShow(@NonNull Intent intent) {
    final AccountVO account = intent.getParcelableExtra("EXTRA_ACCOUNT");
    if (account == null) {
      throw new IllegalArgumentException("EXTRA_ACCOUNT is null or not passed");
    }

    final DeviceVO device = intent.getParcelableExtra("EXTRA_DEVICE");
    if (device == null) {
      throw new IllegalArgumentException("EXTRA_DEVICE is null or not passed");
    }
    if (device.host == null) {
      throw new IllegalArgumentException("Device host should not be null");
    }

    final DeviceAppWidget widget = intent.getParcelableExtra(EXTRA_DEVICE_APP_WIDGET);
    if (widget == null) {
      throw new IllegalArgumentException("EXTRA_WIDGET is null or not passed");
    }

    // Only the action and a possible exception go out; account, device and widget are not echoed.
    final Intent resultIntent = new Intent(ACTION_WIDGET_SHOW_FINISHED);
    try {
      JalvaZo.Apps.showWidget(this, ApiClientFactory.getInstance(this).getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device, widget);
    } catch (IOException | CertificateException e) {
      resultIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION", e);
    }

    resultSender.sendBroadcast(resultIntent);
  }

  // Same checks as handleUpdateAlarmsSettings, including throwing on device id -1 and only logging
  // a missing record. The result does not echo the widget.
  private void handleWidgetUpdateSettings(Intent intent) {
    final AccountVO account = intent.getParcelableExtra("EXTRA_ACCOUNT");
    if (account == null) {
      throw new IllegalArgumentException("EXTRA_ACCOUNT is null");
    }

    final DeviceAppWidget widget = intent.getParcelableExtra(EXTRA_DEVICE_APP_WIDGET);
    if (widget == null) {
      throw new IllegalArgumentException("EXTRA_WIDGET is null");
    }

    final long deviceId = intent.getLongExtra("EXTRA_DEVICE_ID", -1);
    if (deviceId == -1) {
      throw new IllegalArgumentException("EXTRA_HOST is null or EXTRA_DEVICE_ID is invalid or not passed");
    }

    final DeviceVO device = DeviceVO.getById(getContentResolver(), deviceId);
    if (device == null) {
      Logger.log(TAG, "No device for id: " + deviceId);
      return;
    }

    ParcelableMapContainer container = intent.getParcelableExtra(EXTRA_WIDGET_SETTINGS);
    if (container == null) {
      throw new IllegalArgumentException("EXTRA_WIDGET_SETTINGS must not be null");
    }

    Map<String, Object> settings = (Map<String, Object>)container.getMap();

    final Intent resultIntent = new Intent(ACTION_WIDGET_UPDATE_SETTINGS_FINISHED);
    try {
      JalvaZo.Apps.updateWidgetSettings(this, ApiClientFactory.getInstance(this).getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device, widget, settings);
    } catch (IOException | CertificateException e) {
      Logger.logFailure(TAG, "onActionWidgetUpdateSettings() failed", e);
      resultIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION", e);
    }

    resultSender.sendBroadcast(resultIntent);
  }

  // The UUID list is sent as given, and its order is the order passed to sendWidgetsOrder. The
  // result carries account and device under the same keys createActionIntent uses.
  private void handleWidgetsSetOrder(@NonNull Intent intent) {
    final AccountVO account = intent.getParcelableExtra("EXTRA_ACCOUNT");
    if (account == null) {
      throw new IllegalArgumentException("EXTRA_ACCOUNT is null or not passed");
    }

    final DeviceVO device = intent.getParcelableExtra("EXTRA_DEVICE");
    if (device == null) {
      throw new IllegalArgumentException("EXTRA_DEVICE is null or not passed");
    }

    final ArrayList<String> widgetUuids = intent.getStringArrayListExtra(EXTRA_WIDGET_UUIDS);
    if (widgetUuids == null) {
      throw new IllegalArgumentException("EXTRA_WIDGET_UUIDS must not be null");
    }

    final Intent resultIntent = new Intent(ACTION_WIDGETS_SET_ORDER_FINISHED);
    resultIntent.putExtra("EXTRA_ACCOUNT", account);
    resultIntent.putExtra("EXTRA_DEVICE", device);
    try {
      JalvaZo.Apps.setWidgetsOrder(this, ApiClientFactory.getInstance(this).getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device, widgetUuids);
    } catch (IOException | CertificateException e) {
      Logger.logFailure(TAG, "onActionWidgetsSetOrder() failed", e);
      resultIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION", e);
    }

    resultSender.sendBroadcast(resultIntent);
  }

  // Takes the uuid and settings from the widget, and throws before starting anything if either is
  // null. The tag comes from DeviceUtils.widgetTag(uuid), so repeated requests for the same widget
  // share a tag and the cancel-pending flag.
  public static void sendAlarmsSettings(@NonNull Activity activity, @NonNull AccountVO account,
                                     long deviceId,
                                     @NonNull DeviceAppWidget widget) {
    final String widgetUuid = widget.getUuid();
    final Map<String, Object> widgetSettings = widget.getSettings();
    if (widgetUuid == null || widgetSettings == null) {
      throw new IllegalArgumentException("Widget's uuid and settings must not be null");
    }
    startAlarmsSettingsUpdate(activity, account, DeviceUtils.widgetTag(widgetUuid), deviceId, widget, widgetSettings);
  }

  // Differs from startWidgetSettingsUpdate only in its action and in taking an Activity as the
  // context.
  public static void startAlarmsSettingsUpdate(@NonNull Activity activity, @NonNull AccountVO account,
                                               @Nullable String tag, long deviceId,
                                               @NonNull DeviceAppWidget widget, @NonNull Map<String, Object> widgetSettings) {
    final Intent intent = createTaskIntent(activity, tag, true, ACTION_UPDATE_ALARMS_SETTINGS, account);
    intent.putExtra("EXTRA_DEVICE_ID", deviceId);
    intent.putExtra(EXTRA_DEVICE_APP_WIDGET, widget);
    intent.putExtra(EXTRA_WIDGET_SETTINGS, new ParcelableMapContainer(widgetSettings));
    activity.startService(intent);
  }

  // No tag, so the stored cancel-pending flag is false. The analytics event is logged once the
  // service is asked to start, whatever the install's outcome.
  public static void sendAppInstall(@NonNull Activity activity, @NonNull AccountVO account,
                                    long deviceId, @NonNull StoreApp storeApp) {
    final Intent intent = createTaskIntent(activity, null, false, ACTION_APP_INSTALL, account);
    intent.putExtra("EXTRA_DEVICE_ID", deviceId);
    intent.putExtra("EXTRA_APP", storeApp);
    activity.startService(intent);

    AnalyticsUtils.trackEventWithLabel(AnalyticsUtils.getTracker(activity), "Store", "App Add", storeApp.getPackage());
  }

  // Same pattern as sendAppInstall with a DeviceApp, and logs no analytics event.
  public static void sendAppUpdate(@NonNull Activity activity, @NonNull AccountVO account,
                                   long deviceId, @NonNull DeviceApp app) {
    final Intent intent = createTaskIntent(activity, null, false, ACTION_APP_UPDATE, account);
    intent.putExtra("EXTRA_DEVICE_ID", deviceId);
    intent.putExtra("EXTRA_APP", app);
    activity.startService(intent);
  }

  // handleAppsStatusFlush throws if this list arrives null.
  public static void sendAppsStatusFlush(@NonNull Context context, @NonNull AccountVO account,
                                         long deviceId, @NonNull ArrayList<String> packageNames) {
    final Intent intent = createTaskIntent(context, null, false, ACTION_APPS_STATUS_FLUSH, account);
    intent.putExtra("EXTRA_DEVICE_ID", deviceId);
    intent.putExtra(EXTRA_APP_PACKAGE_NAMES, packageNames);
    context.startService(intent);
  }

  // The tag is passed with cancelPendingTasks false, so the stored flag is always false. The tag
  // is still echoed back in the finished broadcast.
  public static void sendWidgetAction(@NonNull Context context, @NonNull AccountVO account,
                                      @Nullable String tag, long deviceId, @NonNull DeviceAppWidget widget,
                                      @NonNull String widgetActionKey) {
    final Intent intent = createTaskIntent(context, tag, false, ACTION_WIDGET_ACTION_PERFORM, account);
    intent.putExtra("EXTRA_DEVICE_ID", deviceId);
    intent.putExtra(EXTRA_DEVICE_APP_WIDGET, widget);
    intent.putExtra(EXTRA_WIDGET_ACTION_KEY, widgetActionKey);
    context.startService(intent);

    AnalyticsUtils.trackEvent(AnalyticsUtils.getTracker(context), "Device Widget Action", widgetActionKey);
  }

  // The whole DeviceVO goes in the intent, because handleWidgetClone reads it from the extras
  // rather than looking it up by id.
  public static void sendWidgetClone(@NonNull Context context, @NonNull AccountVO account,
                                     @NonNull DeviceVO device, @NonNull DeviceAppWidget widget) {
    final Intent intent = createTaskIntent(context, null, false, ACTION_WIDGET_CLONE, account);
    intent.putExtra("EXTRA_DEVICE", device);
    intent.putExtra(EXTRA_DEVICE_APP_WIDGET, widget);
    context.startService(intent);

    AnalyticsUtils.trackEvent(AnalyticsUtils.getTracker(context), "Device Widgets", "Duplicate");
  }

  public static void sendWidgetDelete(@NonNull Context context, @NonNull AccountVO account,
                                      @NonNull DeviceVO device, @NonNull DeviceAppWidget widget) {
    final Intent intent = createTaskIntent(context, null, false, ACTION_WIDGET_DELETE, account);
    intent.putExtra("EXTRA_DEVICE", device);
    intent.putExtra(EXTRA_DEVICE_APP_WIDGET, widget);
    context.startService(intent);

    AnalyticsUtils.trackEvent(AnalyticsUtils.getTracker(context), "Device Widgets", "Delete");
  }

  public static void sendWidgetsSetMode(@NonNull Context context, @Nullable String tag, @NonNull AccountVO account,
                                        @NonNull DeviceVO device, @NonNull DeviceAppWidget widget, @NonNull String deviceMode,
                                        @NonNull DeviceAppWidgetMode appWidgetMode) {
    // Requests cancel-pending under the caller's tag; with a null tag the stored flag becomes
    // false.
    final Intent intent = createTaskIntent(context, tag,  true, ACTION_WIDGETS_SET_MODE, account);
    intent.putExtra("EXTRA_DEVICE", device);
    intent.putExtra(EXTRA_DEVICE_MODE, deviceMode);
    intent.putExtra(EXTRA_DEVICE_APP_WIDGET, widget);
    intent.putExtra(EXTRA_DEVICE_APP_WIDGET_MODE, appWidgetMode);
    context.startService(intent);

    // The event label is derived from the string device mode, not from the DeviceAppWidgetMode
    // object.
    AnalyticsUtils.trackEventWithLabel(AnalyticsUtils.getTracker(context), "Device Widgets", "Widget working mode change", AnalyticsUtils.toEventLabel(deviceMode));
  }

  // Only the device, widget and tag go in. handleWidgetShow also needs the device's host to be
  // non-null.
  public static void sendWidgetShow(@NonNull Context context, @Nullable String tag, @NonNull AccountVO account,
                                    @NonNull DeviceVO device, @NonNull DeviceAppWidget widget) {
    final Intent intent = createTaskIntent(context, tag, true, ACTION_WIDGET_SHOW, account);
    intent.putExtra("EXTRA_DEVICE", device);
    intent.putExtra(EXTRA_DEVICE_APP_WIDGET, widget);
    context.startService(intent);
  }

  // Context-based variant of sendAlarmsSettings; it ends in ACTION_WIDGET_UPDATE_SETTINGS rather
  // than the alarms action.
  public static void sendWidgetSettings(@NonNull Context context, @NonNull AccountVO account,
                                     long deviceId,
                                     @NonNull DeviceAppWidget widget) {
    final String widgetUuid = widget.getUuid();
    final Map<String, Object> widgetSettings = widget.getSettings();
    if (widgetUuid == null || widgetSettings == null) {
      throw new IllegalArgumentException("Widget's uuid and settings must not be null");
    }
    startWidgetSettingsUpdate(context, account, DeviceUtils.widgetTag(widgetUuid), deviceId, widget, widgetSettings);
  }

  // The order of widgetUuids is the order sent to setWidgetsOrder.
  public static void sendWidgetsOrder(@NonNull Activity activity, @Nullable String tag, @NonNull AccountVO account,
                                      @NonNull DeviceVO device, @NonNull List<String> widgetUuids) {
    final Intent intent = createTaskIntent(activity, tag, true, ACTION_WIDGETS_SET_ORDER, account);
    intent.putExtra("EXTRA_DEVICE", device);
    // Converted to an ArrayList because the handler reads it back with getStringArrayListExtra.
    intent.putExtra(EXTRA_WIDGET_UUIDS, CollectionUtils.toArrayList(widgetUuids));
    activity.startService(intent);

    AnalyticsUtils.trackEvent(AnalyticsUtils.getTracker(activity), "Device Widgets", "Sort");

  }

  // Dispatches on the action string. An unknown action is logged and ignored, and a null action
  // throws NullPointerException, as any Java switch on a null String does. Any
  // IllegalArgumentException a handler throws for a missing extra propagates out of this method.
  @Override
  protected void onHandleIntent(@NonNull Intent intent) {
    switch (intent.getAction()) {
      case ACTION_APP_INSTALL:
        handleAppInstall(intent);
        break;

      case ACTION_APP_UPDATE:
        handleAppUpdate(intent);
        break;

      case ACTION_APPS_STATUS_FLUSH:
        handleAppsStatusFlush(intent);
        break;

      case ACTION_UPDATE_ALARMS_SETTINGS:
        handleUpdateAlarmsSettings(intent);
        break;

      case ACTION_WIDGET_ACTION_PERFORM:
        handleWidgetActionPerform(intent);
        break;

      case ACTION_WIDGET_CLONE:
        handleWidgetClone(intent);
        break;

      case ACTION_WIDGET_DELETE:
        handleWidgetDelete(intent);
        break;

      case ACTION_WIDGETS_SET_MODE:
        handleWidgetsSetMode(intent);
        break;

      case ACTION_WIDGET_SHOW:
        handleWidgetShow(intent);
        break;

      case ACTION_WIDGET_UPDATE_SETTINGS:
        handleWidgetUpdateSettings(intent);
        break;

      case ACTION_WIDGETS_SET_ORDER:
        handleWidgetsSetOrder(intent);
        break;

      default:
        Logger.log(TAG, "onHandleIntent() unhandled action: " + intent.getAction());
        break;
    }
  }

  // The broadcast manager is obtained once per service instance, after the superclass setup.
  @Override
  public void onCreate() {
    super.onCreate();
    resultSender = LocalBroadcastManager.getInstance(this);
  }

}
