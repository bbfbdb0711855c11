/*
 * Polls every device of the current account in a repeating cycle and records in the content
 * provider whether each one answered. The service owns one DevicesPingHandler: onCreate starts it,
 * onDestroy stops it, and an ACTION_QUERY_AVAILABILITY_NOW start command makes it run a cycle at
 * once. Each cycle, run from handleMessage, reads the account's devices that have a host, submits
 * one PingTask per device to a fresh thread pool, blocks until all of them finish and then
 * schedules the next cycle five seconds later. A PingTask fetches info and battery, checks the
 * remote ID and writes only the online flag and exception class that changed.
 */
package com.solnenix.jalvazo.services;

import app.util.NetworkUtils;
import util.ScheduledHandler;
import app.util.SqlUtils;
import util.Logger;

import app.concurrent.ExecutorFactory;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.NonNull;

import app.provider.ProviderContract;

import com.google.api.client.util.Objects;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoBattery;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.utils.DeviceUtils;

import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class DevicePingService extends Service {
    private static final String ACTION_QUERY_AVAILABILITY_NOW =
            " ACTION_QUERY_AVAILABILITY_NOW";
    private static final String TAG = "DevicePingService";
    private DevicesPingHandler mHandler;

    /**
     * Drops any pending cycle message and posts one for immediate handling, so a check starts
     * without waiting out the five-second delay.
     */
    private void queryNow() {
        if (mHandler != null) {
            mHandler.cancelChecks();
        }
    }

    /**
     * Only starts the service while the app is in the foreground; otherwise the call does nothing
     * and a running service keeps its regular five-second rhythm.
     */
    public static void requestAvailabilityCheck(@NonNull final Context context) {
        final Intent i = new Intent(context, DevicePingService.class);
        i.setAction(ACTION_QUERY_AVAILABILITY_NOW);
        if (App.isAppInForeground(context)) {
            context.startService(i);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler holds the App only weakly and fetches its ContentResolver once here; start
        // posts the first cycle five seconds later, not immediately.
        mHandler = new DevicesPingHandler((App) getApplication());
        mHandler.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Clears running and all pending messages; tasks already submitted to the pool still
            // run to completion.
            mHandler.stop();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent, as a START_STICKY restart can deliver, or a missing action is ignored;
        // the regular cycle started in onCreate still runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_QUERY_AVAILABILITY_NOW:
                        queryNow();
                        break;
                    default:
                        Logger.warn(TAG, "onStartCommand(): unhandled action '" + action + "'");
                        break;
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    private static final class DevicesPingHandler extends ScheduledHandler {
        private static final String TAG = "DevicesPingHandler";
        /**
         * Delay before the first cycle after start, and between the end of one cycle and the start
         * of the next.
         */
        private static final long timeoutMillis = TimeUnit.SECONDS.toMillis(5);
        /**
         * Checks one device on a pool thread and writes to the provider only the columns whose
         * value changes.
         */
        private static class PingTask implements Runnable {
            private final WeakReference<App> appRef;
            private final DeviceVO device;
            private final AccountVO account;

            PingTask(final WeakReference<App> appRef,
                     final AccountVO account, final DeviceVO device) {
                this.appRef = appRef;
                this.account = account;
                this.device = device;
            }

            @Override
            public void run() {
                // If the App has been collected, the device row is left untouched.
                Context context = appRef.get();
                if (context == null) {
                    return;
                }
                final ContentValues values = new ContentValues(2);
                Exception exception = checkDevice(context, account, device);
                // On success only a device marked offline is written: it becomes online and its
                // stored exception class is cleared; a device already online gets no write.
                if (exception == null) {
                    if (!device.online) {
                        values.put("device_is_online", 1);
                        values.putNull("device_connect_exception");
                    }
                } else {
                    Logger.warn(TAG, "availabilityResult(): " + exception);
                    if (device.online) {
                        values.put("device_is_online", 0);
                    }
                    // Takes one cause level beyond the one pingDevice already removed, so the
                    // stored class names the underlying failure rather than its wrapper.
                    final Throwable cause = exception.getCause();
                    if (cause instanceof Exception) {
                        exception = (Exception) cause;
                    }
                    String exceptionClass = exception.getClass().getCanonicalName();
                    if (!Objects.equal(exceptionClass, device.connectException)) {
                        values.put("device_connect_exception", exceptionClass);
                    }
                }
                // Example: an online device failing with the same exception class as stored yields
                // only device_is_online=0; an offline device in that state yields no values and no
                // update.
                if (values.size() != 0) {
                    context.getContentResolver().update(ProviderContract.Devices.buildUriFromId(device.id),
                        values, null, null);
                }
            }
        }

        private final WeakReference<App> appRef;
        private final ContentResolver contentResolver;
        /**
         * Replaced by a new pool each cycle: runCycle shuts it down and sets it to null after
         * waiting, so ensureExecutor creates the next one.
         */
        private ExecutorService executor;
        /**
         * Volatile so a change made by stop on one thread is seen by queueDevices and runCycle on
         * another; once false, no more devices are submitted and no further cycle is scheduled.
         */
        private volatile boolean running;

        DevicesPingHandler(final App app) {
            appRef = new WeakReference<>(app);
            contentResolver = app.getContentResolver();
        }

        static Exception checkDevice(final Context context,
                                     final AccountVO account, final DeviceVO device) {
            return pingDevice(context, account, device);
        }

        private void ensureExecutor() {
            if (executor != null && !executor.isShutdown()) {
                return;
            }
            // newNamedThreadPool gets 5 and a thread name pattern from TAG; a pool is made only
            // when none exists or the old one is shut down.
            executor = ExecutorFactory.newNamedThreadPool(5,
                TAG + "-%d");
        }

        // Returns null when the device answered with the expected remote ID, otherwise the failure.
        private static Exception pingDevice(final Context context,
                                            final AccountVO account, final DeviceVO device) {
            RequestResult<DeviceInfo> result;
            // A CertificateException from getting the factory or sending the request is wrapped
            // into a failed RequestResult, so it goes through the same cause unwrapping as other
            // request errors.
            try {
                final ApiClientFactory factory = ApiClientFactory.getInstance(context);
                result = JalvaZo.Device.getDeviceInfo(context,
                    factory.getAuthorizedRequestFactory(),
                    RequestTimeout.JALVAZO_DEFAULT,
                    account, device, "info", "battery");
            } catch (final CertificateException e) {
                result = new RequestResult<>(e);
            }
            if (result.exception != null) {
                final Throwable cause = result.exception.getCause();
                if (cause instanceof Exception) {
                    return (Exception) cause;
                }
                return result.exception;
            }
            if (result.result == null) {
                if (Logger.DEBUG) {
                    Logger.warn(TAG, "API result is null. Device = " + device.toString());
                }
                return new DeviceUtils.ApiException("Result is null");
            }
            if (result.result.getInfo() == null) {
                if (Logger.DEBUG) {
                    Logger.warn(TAG, "getInfo() is null. Device = " + device.toString());
                }
                return new DeviceUtils.ApiException("getInfo() is null");
            }
            // An answer carrying a different remote ID counts as a failure, and nothing about the
            // device is written.
            final String expectedRemoteId = device.remoteId;
            final String actualRemoteId = result.result.getInfo().getRemoteId();
            if (!expectedRemoteId.equals(actualRemoteId)) {
                if (Logger.DEBUG) {
                    Logger.warn(TAG, String.format(Locale.US,
                        "Unexpected remote ID. Expected = %s, actual = %s for device = %s",
                        expectedRemoteId, actualRemoteId, device));
                }
                return new DeviceUtils.UnexpectedRemoteIdException(expectedRemoteId,
                    actualRemoteId);
            }
            // Info and battery reach the provider only after the ID check passes; a missing
            // battery section leaves stored battery data unchanged.
            DeviceUtils.updateDeviceInfo(context.getContentResolver(), device,
                result.result.getInfo());
            final DeviceInfoBattery battery = result.result.getBattery();
            if (battery != null) {
                DeviceUtils.updateBatteryInfo(context.getContentResolver(), device, battery);
            }
            return null;
        }

        private void queueDevices(final AccountVO account) {
            // Selects the account's devices whose device_host is neither null nor blank, online
            // ones first and then by name, so devices last seen online are submitted first.
            final Cursor cursor = contentResolver.query(ProviderContract.AccountsDevices.WITH_DEVICES_URI,
                DeviceVO.DeviceProjection.PROJECTION,
                "accounts_devices_account=" + account.id
                    + " AND " + SqlUtils.notNullAndNotBlank("device_host"),
                null, "device_is_online DESC,device_name");
            // Without a cursor nothing is submitted and DeviceUtils.setAllDevicesOffline is called
            // instead.
            if (cursor == null) {
                Logger.warn(TAG, "getDevicesWifiInfo() query returned null");
                DeviceUtils.setAllDevicesOffline(contentResolver);
                return;
            }
            try {
                // On an empty cursor isAfterLast is already true, so the loop submits nothing.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (!running) {
                        break;
                    }
                    // Each task gets its own DeviceVO built from the current row, since the cursor
                    // is closed when the loop ends while tasks may still be running.
                    executor.submit(new PingTask(appRef, account, new DeviceVO(cursor)));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * Runs one full cycle on the handler's thread and blocks that thread until every submitted
         * ping has finished, so cycles never overlap.
         */
        private void runCycle() {
            final App app = appRef.get();
            if (app == null) {
                stop();
                return;
            }
            final AccountVO account = app.getAccount();
            if (account != null && NetworkUtils.isNetworkConnected(app)) {
                ensureExecutor();
                queueDevices(account);
                // shutdown lets submitted tasks finish, and awaitTermination with no practical
                // limit waits for them; an interrupt ends the wait early while the pool keeps
                // shutting down.
                executor.shutdown();
                try {
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    Logger.logError(TAG, e);
                }
                executor = null;
                if (running) {
                    sendEmptyMessageDelayed(1, timeoutMillis);
                }
            } else {
                // With no account or no connection no pings run and
                // DeviceUtils.setAllDevicesOffline is called, but the next cycle is still
                // scheduled so polling resumes once both are present.
                DeviceUtils.setAllDevicesOffline(contentResolver);
                if (running) {
                    sendEmptyMessageDelayed(1, timeoutMillis);
                }
            }
        }

        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                // Message 1 is the only one this handler posts; it means run a cycle.
                case 1:
                    runCycle();
                    return true;
            }
            return super.handleMessage(msg);
        }

        public void cancelChecks() {
            removeMessages(1);
            sendEmptyMessage(1);
        }

        public void start() {
            running = true;
            // Clears any earlier schedule, so calling start twice leaves a single pending cycle.
            removeCallbacksAndMessages(null);
            sendEmptyMessageDelayed(1, timeoutMillis);
        }

        public void stop() {
            running = false;
            removeCallbacksAndMessages(null);
        }
    }
}
