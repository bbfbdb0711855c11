/*
 * Refreshes the stored account's devices from the web service, probes each device directly and
 * writes the results through DeviceUtils, and can also mark one stored device as offline. start
 * enqueues the fetch action under job id 2000 and onHandleWork dispatches by action. A fetch
 * checks the network, reads the account with retries, fetches user info to broadcast the
 * subscriptions and update the stored account name, then lists the devices, probes them, syncs the
 * results and requests a UPnP search. onDestroy broadcasts ACTION_FETCH_COMPLETED each time the
 * service instance is destroyed, whatever the fetch outcome.
 */
package com.solnenix.jalvazo.services;

import app.provider.ProviderContract;
import util.Logger;
import app.util.NetworkUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.client.http.HttpRequestFactory;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;
import com.solnenix.jalvazo.model.web.WebDevice;
import com.solnenix.jalvazo.utils.DeviceUtils;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

public final class DeviceFetchService extends JobIntentService {
  private static final String TAG = "DeviceFetchService";

  private static final String ACTION_FETCH_DEVICES = "ACTION_FETCH_DEVICES";
  private static final String ACTION_SET_DEVICE_AS_OFFLINE = "ACTION_SET_DEVICE_AS_OFFLINE";
  private static final String ACTION_FETCH_SUBSCRIPTIONS_FINISHED =
      "ACTION_FETCH_SUBSCRIPTIONS_FINISHED";
  // the action value starts with a space
  private static final String ACTION_FETCH_COMPLETED =
      " com.solnenix.jalvazo.services.ACTION_FETCH_COMPLETED";

  private static final String EXTRA_SUBSCRIPTIONS = "DeviceFetchService.EXTRA_SUBSCRIPTIONS";
  private static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";

  /**
   * The subscription object is sent as given, even when getSubscriptions returns null.
   */
  private void broadcastSubscriptions(UserInfo userInfo) {
    UserInfo.Subscription subscription = userInfo.getSubscriptions();
    Intent intent = new Intent(ACTION_FETCH_SUBSCRIPTIONS_FINISHED);
    intent.putExtra(EXTRA_SUBSCRIPTIONS, subscription);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  public static void start(@NonNull Context context) {
    Intent intent = new Intent(context, DeviceFetchService.class);
    intent.setAction(ACTION_FETCH_DEVICES);
    JobIntentService.enqueueWork(context, DeviceFetchService.class,
        2000, intent);
  }

  // asks the application for its account up to three times, waiting between attempts
  @Nullable private AccountVO getAccountWithRetry() {
    App app = (App) getApplication();

    // Counts i down through 2, 1 and 0 for three reads, sleeping 2000 ms after each of the first
    // two misses, so the account can be waited on for up to about 4 seconds; an interrupt is
    // logged and the next read runs at once.
    for (int i = 2; i >= 0; --i) {
      AccountVO accountVO = app.getAccount();

      if (accountVO != null) {
        return accountVO;
      }

      if (i != 0) {
        try {
          Thread.sleep(2000L);
        } catch (InterruptedException ex) {
          Logger.logException(TAG, ex);
        }
      }
    }

    return null;
  }

  @WorkerThread
  private void fetchDevices(@NonNull Intent intent) {
    // is the network connected?
    if (!NetworkUtils.isNetworkConnected(this)) {
      return;
    }

    // fetch account info
    AccountVO accountVO = getAccountWithRetry();

    if (accountVO == null) {
      Logger.logMessage(TAG, "The Application account is null");
      return;
    }

    // initialize HttpRequestFactories
    ApiClientFactory apiClientFactory;

    try {
      apiClientFactory = ApiClientFactory.getInstance(this);
    } catch (CertificateException ex) {
      Logger.logError(TAG, "Failed to get HttpRequestFactories", ex);
      return;
    }

    // fetch user info and remote devices
    RequestResult<UserInfo> userInfoResult =
        JalvaZoWeb.User.getInfo(getApplicationContext(), apiClientFactory.getDefaultRequestFactory(), accountVO);

    // A failed user-info request does not stop the device fetch; it skips only the subscription
    // broadcast and the name update.
    if (userInfoResult.result != null) {
      broadcastSubscriptions(userInfoResult.result);
      updateAccountName(accountVO, userInfoResult.result);
    }

    RequestResult<List<WebDevice>> devicesResult =
        JalvaZoWeb.Device.getDevices(this, apiClientFactory.getDefaultRequestFactory(), accountVO);

    List<WebDevice> webDeviceVOs = devicesResult.result;

    // With no device list nothing is synced, but the UPnP search below is still requested.
    if (webDeviceVOs != null) {
      int size = webDeviceVOs.size();
      List<DeviceUtils.DeviceSyncResult> syncResultList = new ArrayList<>(size);
      // The web calls above use the default factory, while device probes use the plain factory.
      HttpRequestFactory retryRequestFactory = apiClientFactory.getPlainRequestFactory();
      WebDevice webDevice;

      for (int i = 0; i < size; ++i) {
        webDevice = webDeviceVOs.get(i);

        // Null entries are skipped, so syncResultList can hold fewer results than the list size.
        if (webDevice != null) {
          DeviceUtils.DeviceSyncResult syncResult = new DeviceUtils.DeviceSyncResult(webDevice);

          try {
            // Each device is probed on the plain factory with the ultra-fast timeout. A failure is
            // stored in its own result instead of ending the loop, so one unreachable device does
            // not stop the rest.
            syncResult.setDeviceInfo(DeviceUtils.fetchDeviceInfo(getApplicationContext(), retryRequestFactory, RequestTimeout.JALVAZO_ULTRA_FAST, accountVO,
                webDevice.getInternalIp(), webDevice.getRemoteId()));
          } catch (Exception ex) {
            syncResult.setException(ex);
          }

          syncResultList.add(syncResult);
        }
      }

      DeviceUtils.syncDevices(this, accountVO, syncResultList, true);
    }

    UpnpDiscoveryService.requestSearch(getApplicationContext());
  }

  @WorkerThread
  private void setDeviceOffline(@NonNull Intent intent) {
    // -1 stands for a missing extra, and in that case nothing is changed.
    long deviceId = intent.getLongExtra(EXTRA_DEVICE_ID, -1);

    if (deviceId != -1) {
      DeviceUtils.setDeviceOffline(getContentResolver(), deviceId);
    }
  }

  private void updateAccountName(@NonNull AccountVO accountVO, @NonNull UserInfo userInfo) {
    String accountName = userInfo.getName();

    // Writes only when the server name is non-empty and differs from the stored one, so an
    // unchanged name causes no provider update.
    if (!TextUtils.isEmpty(accountName) && !accountName.equals(accountVO.name)) {
      final ContentValues values = new ContentValues(1);

      values.put("account_name", accountName);
      getContentResolver().update(ProviderContract.Accounts.buildUriFromId(accountVO.id),
          values, null, null);
    }
  }

  @WorkerThread
  @Override
  protected void onHandleWork(@Nullable Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    if (action == null) {
      return;
    }

    switch (action) {
      case ACTION_FETCH_DEVICES: {
        fetchDevices(intent);
        break;
      }
      case ACTION_SET_DEVICE_AS_OFFLINE: {
        setDeviceOffline(intent);
        break;
      }
      default: {
        // Any action other than the two known ones throws on the worker thread.
        throw new IllegalArgumentException("Unhandled action: " + action);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
        ACTION_FETCH_COMPLETED));
  }
}
