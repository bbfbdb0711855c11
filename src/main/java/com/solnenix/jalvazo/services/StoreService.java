/*
 * Queues store like/unlike and device rename/re-address requests as background work and reports
 * each outcome through a local broadcast. The public static methods pack an action, the account
 * and request-specific extras into an Intent via buildIntent and enqueue it under one job id.
 * Later, onHandleWork runs on the worker thread and routes the action to a handler. Each handler
 * checks its extras, calls the matching JalvaZoWeb endpoint, and broadcasts a *_FINISHED intent
 * that carries EXTRA_EXCEPTION when the call failed. Handlers rely on broadcaster, which onCreate
 * sets before any work is handled.
 */
package com.solnenix.jalvazo.services;

import app.provider.ProviderContract;
import util.Logger;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.store.StoreApp;

import java.io.IOException;
import java.security.cert.CertificateException;

/**
 * Aggregates the set of networking methods that are needed for the Store and for device settings.
 */
public final class StoreService extends JobIntentService {

    /**
     * Enqueues a like request and logs the click right away, so the analytics event is sent
     * whether or not the later network call succeeds; listen for ACTION_APP_LIKE_FINISHED to learn
     * the outcome.
     */
    public static void likeApp(Activity activity, AccountVO account, StoreApp storeApp) {
        Intent intent = buildIntent(activity, ACTION_APP_LIKE, account);
        intent.putExtra(EXTRA_APP, storeApp);
        // JobIntentService expects every enqueue for one service class to use the same job id,
        // which is why all four entry points pass 1000.
        JobIntentService.enqueueWork(activity, StoreService.class, 1000, intent);

        // analytics event
        AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(activity), "Store", "Like Button Click", "Like");
    }

    /**
     * Mirror of likeApp: same extras and job id, but routed to handleAppUnlike and answered with
     * ACTION_APP_UNLIKE_FINISHED.
     */
    public static void unlikeApp(Activity activity, AccountVO account, StoreApp storeApp) {
        Intent intent = buildIntent(activity, ACTION_APP_UNLIKE, account);
        intent.putExtra(EXTRA_APP, storeApp);
        JobIntentService.enqueueWork(activity, StoreService.class, 1000, intent);

        // analytics event
        AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(activity), "Store", "Like Button Click", "Unlike");
    }


    // Devices Settings call
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static final String ACTION_DEVICE_SET_NAME_FINISHED = ".action.ACTION_DEVICE_SET_NAME_FINISHED";
    private static final String ACTION_DEVICE_SET_NAME = ".action.ACTION_DEVICE_SET_NAME";
    private static final String EXTRA_DEVICE_NAME = ".extra.DEVICE_NAME";

    /**
     * Shared by all entry points so every queued intent targets this service explicitly and
     * carries the account under EXTRA_ACCOUNT, which each handler requires.
     */
    private static Intent buildIntent(Context context, String action, AccountVO account) {
        Intent intent = new Intent(context, StoreService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_ACCOUNT, account);
        return intent;
    }

    /**
     * deviceName must be non-null or handleSetDeviceName throws on the worker thread; an empty
     * string passes that check.
     */
    public static void setDeviceName(Activity activity, AccountVO account, DeviceVO device, String deviceName) {
        Intent intent = buildIntent(activity, ACTION_DEVICE_SET_NAME, account);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
        JobIntentService.enqueueWork(activity, StoreService.class, 1000, intent);

        // send analytics event
        AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(activity),
                "Device Settings", "Name Change");
    }

    /**
     * Renames a device in three steps, in order: the server call, then the local Devices row, then
     * the device itself through DeviceSettingsService. If the server call throws IOException or
     * CertificateException, the later two steps are skipped and the broadcast carries the
     * exception instead of EXTRA_DEVICE_NAME, so receivers can tell success from failure by which
     * extra is present.
     */
    private void handleSetDeviceName(Intent intent) {
        AccountVO account = (AccountVO) intent.getParcelableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            throw new IllegalArgumentException("EXTRA_ACCOUNT is null or not passed");
        }

        DeviceVO device = (DeviceVO) intent.getParcelableExtra(EXTRA_DEVICE);
        if (device == null) {
            throw new IllegalArgumentException("EXTRA_DEVICE is null or not passed");
        }
        // Only null is rejected here; an empty host passes.
        if (device.host == null) {
            throw new IllegalArgumentException("Device host should not be null");
        }

        String deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);
        if (deviceName == null) {
            throw new IllegalArgumentException("EXTRA_DEVICE_NAME is null or not passed");
        }

        // Account and device are attached before the call so receivers get them on both the
        // success and the failure path.
        Intent resultIntent = new Intent(ACTION_DEVICE_SET_NAME_FINISHED);
        resultIntent.putExtra(EXTRA_ACCOUNT, account);
        resultIntent.putExtra(EXTRA_DEVICE, device);
        try {
            JalvaZoWeb.Device.setDeviceName(this, ApiClientFactory.getInstance(this).getDefaultRequestFactory(), account,
                    device.remoteId, deviceName);

            resultIntent.putExtra(EXTRA_DEVICE_NAME, deviceName);

            // update local database, too
            ContentValues values = new ContentValues(1);
            values.put("device_name", deviceName);
            // Updates the row keyed by device.id, the local id, while the server call above used
            // device.remoteId.
            getContentResolver().update(ProviderContract.Devices.buildUriFromId(device.id), values, null, null);

            // We also need to update name on the device.
            DeviceSettingsService.setName(this, null, account, device, deviceName);

        } catch (IOException | CertificateException e) {
            Logger.error(TAG, "onActionSetDeviceName() failed", e);

            resultIntent.putExtra(EXTRA_EXCEPTION, e);
        }

        broadcaster.sendBroadcast(resultIntent);
    }


    // Devices DeviceIpAddress call
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static final String ACTION_DEVICE_SET_IP_FINISHED = "ACTION_DEVICE_SET_IP_FINISHED";
    private static final String ACTION_DEVICE_SET_IP = "ACTION_DEVICE_SET_IP";
    private static final String EXTRA_DEVICE_IP = ".extras.DEVICE_IP";

    /**
     * Unlike the other entry points this takes any Context and sends no analytics event; deviceIp
     * must be non-empty or the handler throws.
     */
    public static void setDeviceIp(Context context, AccountVO account, DeviceVO device, String deviceIp) {
        Intent intent = buildIntent(context, ACTION_DEVICE_SET_IP, account);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_DEVICE_IP, deviceIp);
        JobIntentService.enqueueWork(context, StoreService.class, 1000, intent);
    }

    /**
     * Validates more strictly than the rename path: both host and the new address must be
     * non-empty. The result broadcast carries account and device, plus EXTRA_EXCEPTION on failure,
     * but never the new address.
     */
    private void handleSetDeviceIp(Intent intent) {
        AccountVO account = (AccountVO) intent.getParcelableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            throw new IllegalArgumentException("EXTRA_ACCOUNT is null or not passed");
        }

        DeviceVO device = (DeviceVO) intent.getParcelableExtra(EXTRA_DEVICE);
        if (device == null) {
            throw new IllegalArgumentException("EXTRA_DEVICE is null or not passed");
        }

        if (TextUtils.isEmpty(device.host)) {
            throw new IllegalArgumentException("Device host should not be null nor empty");
        }

        String deviceIp = intent.getStringExtra(EXTRA_DEVICE_IP);
        if (TextUtils.isEmpty(deviceIp)) {
            throw new IllegalArgumentException("Device ip should not be null");
        }

        Intent resultIntent = new Intent(ACTION_DEVICE_SET_IP_FINISHED);
        resultIntent.putExtra(EXTRA_ACCOUNT, account);
        resultIntent.putExtra(EXTRA_DEVICE, device);
        try {
            // Passes the whole device object rather than only its remote id.
            JalvaZoWeb.Device.setDeviceIp(getApplicationContext(), ApiClientFactory.getInstance(this).getDefaultRequestFactory(),
                    account, device, deviceIp);

        } catch (IOException | CertificateException e) {
            Logger.error(TAG, "onActionSetDeviceIP() failed", e);

            resultIntent.putExtra(EXTRA_EXCEPTION, e);
        }
        broadcaster.sendBroadcast(resultIntent);
    }


    // Body of service
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static final String ACTION_APP_LIKE_FINISHED = "com.solnenix.jalvazo.services.ACTION_APP_LIKE_FINISHED";
    public static final String ACTION_APP_UNLIKE_FINISHED = "com.solnenix.jalvazo.services.ACTION_APP_UNLIKE_FINISHED";

    private static final String EXTRA_ACCOUNT = ".extras.ACCOUNT";
    private static final String EXTRA_DEVICE = ".extras.DEVICE";
    /**
     * Carries the caught IOException or CertificateException in a result broadcast; its absence
     * means the server call completed.
     */
    private static final String EXTRA_EXCEPTION = "com.solnenix.jalvazo.extras.EXTRA_EXCEPTION";

    private static final String EXTRA_APP = ".extras.APP";
    private static final String ACTION_APP_LIKE = "ACTION_APP_LIKE";
    private static final String ACTION_APP_UNLIKE = "ACTION_APP_UNLIKE";

    private static final String TAG = "StoreService";

    /**
     * Set in onCreate; every handler sends its result through it, so results are delivered only
     * within this app's process.
     */
    private LocalBroadcastManager broadcaster;


    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the JobIntentService worker thread. Intents without an action are dropped silently,
     * while an action not listed here throws, as do the handlers when a required extra is missing.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case ACTION_APP_LIKE:
                handleAppLike(intent);
                break;
            case ACTION_APP_UNLIKE:
                handleAppUnlike(intent);
                break;
            case ACTION_DEVICE_SET_NAME:
                handleSetDeviceName(intent);
                break;
            case ACTION_DEVICE_SET_IP:
                handleSetDeviceIp(intent);
                break;
            default:
                throw new IllegalArgumentException("Unhandled action: " + action);
        }
    }

    /**
     * Requires both account and app extras. The result broadcast holds only EXTRA_EXCEPTION on
     * failure, with no account or app attached, so receivers must track which app they asked
     * about.
     */
    private void handleAppLike(Intent intent) {
        AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            throw new RuntimeException("EXTRA_ACCOUNT is null or not passed");
        }

        StoreApp storeApp = intent.getParcelableExtra(EXTRA_APP);
        if (storeApp == null) {
            throw new RuntimeException("EXTRA_APP is null or not passed");
        }

        Intent resultIntent = new Intent(ACTION_APP_LIKE_FINISHED);
        try {
            JalvaZoWeb.Store.likeApp(this, ApiClientFactory.getInstance(this).getDefaultRequestFactory(), account, storeApp);

        } catch (IOException | CertificateException e) {
            Logger.error(TAG, "onActionAppLike()", e);

            resultIntent.putExtra(EXTRA_EXCEPTION, e);
        }

        // Sent on both success and failure, so a waiting screen gets an answer unless validation
        // above threw first.
        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * Same flow as handleAppLike, calling the unlike endpoint and answering with
     * ACTION_APP_UNLIKE_FINISHED.
     */
    private void handleAppUnlike(Intent intent) {
        AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            throw new RuntimeException("EXTRA_ACCOUNT is null or not passed");
        }

        StoreApp storeApp = intent.getParcelableExtra(EXTRA_APP);
        if (storeApp == null) {
            throw new RuntimeException("EXTRA_APP is null or not passed");
        }

        Intent resultIntent = new Intent(ACTION_APP_UNLIKE_FINISHED);
        try {
            JalvaZoWeb.Store.unlikeApp(this, ApiClientFactory.getInstance(this).getDefaultRequestFactory(), account, storeApp);

        } catch (IOException | CertificateException e) {
            Logger.error(TAG, "onActionAppUnlike()", e);

            resultIntent.putExtra(EXTRA_EXCEPTION, e);
        }

        broadcaster.sendBroadcast(resultIntent);
    }
}
