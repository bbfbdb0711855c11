/*
 * Fetches a device's info on a background thread, then sends the given account to the device and
 * starts DeviceSetupPingService. It asks first with the empty account. If a server recognised by
 * NetworkUtils.isJalvazoServer answers 401, it tries once more with the given account. Any other
 * failure is retried every second until 60 seconds have passed since the start, and then the error
 * is returned. Cancellation, or a context that has gone away, yields null instead of a result.
 * Subclasses receive the result on the UI thread.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import util.Logger;
import app.util.NetworkUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.services.DeviceSetupPingService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

abstract class AbstractSetAccountAndGetDeviceInfoTask extends AsyncTask<Void, Void, DeviceInfoFetchResult> {
    private static final String TAG = "AbstractSetAccountAndGetDeviceInfoTask";

    /**
     * One budget for all retries together, measured from the start of doInBackground on the uptime
     * clock.
     */
    private static final long timeoutMillis = TimeUnit.SECONDS.toMillis(60);

    /**
     * Held weakly so a running task does not keep the activity alive; it is read at the start and
     * again before a success is returned.
     */
    private final WeakReference<Context> contextRef;
    private final HttpRequestFactory requestFactory;
    private final AccountVO account;

    AbstractSetAccountAndGetDeviceInfoTask(final Context context,
                                           final HttpRequestFactory requestFactory,
                                           final AccountVO account) {
        this.contextRef = new WeakReference<>(context);
        this.requestFactory = requestFactory;
        this.account = account;
    }

    @Override
    protected DeviceInfoFetchResult doInBackground(final Void... params) {
        Thread.currentThread().setName(TAG);

        final DeviceInfoFetchResult result = new DeviceInfoFetchResult();

        Context context = contextRef.get();
        if (context == null) {
            // A null result tells the caller there is no usable outcome, the same as after
            // cancellation.
            return null;
        }

        // The account used to authenticate the current attempt. It is later passed as the old
        // account to setUserAccount and returned in result.account.
        AccountVO oldAccount = AccountVO.getEmpty();

        final long start = SystemClock.uptimeMillis();

        do {
            RequestResult<DeviceInfo> requestResult = JalvaZo.Device.getDefaultDeviceInfo(context.getApplicationContext(), requestFactory, RequestTimeout.JALVAZO_DEFAULT, oldAccount, "info", "wifi");
            if (isCancelled()) {
                return null;
            }

            // Failure path: either no result at all or one carrying an exception.
            if (requestResult == null || requestResult.exception != null) {
                Exception exception = requestResult != null ? requestResult.exception : null;
                if (exception instanceof HttpResponseException) {
                    HttpResponseException responseException = (HttpResponseException) exception;
                    if (responseException.getStatusCode() == 401 && NetworkUtils.isJalvazoServer(responseException.getHeaders())) {
                        // Rejected with the empty account: retry once with the given account
                        if (oldAccount.equals(AccountVO.getEmpty())) {
                            // The loop continues without sleeping, but the time spent still counts
                            // against the 60 s budget. A second 401 returns at once, whatever time
                            // is left.
                            oldAccount = account;
                            continue;
                        } else {
                            result.error = exception;
                            return result;
                        }
                    }
                }

                // Example: a failure at 5 s sleeps one second and falls through to the result
                // check below. With no result the loop repeats, until a failure after 60 s returns
                // the error.
                if (SystemClock.uptimeMillis() - start < timeoutMillis) {
                    if (isCancelled()) {
                        return null;
                    }
                    try {
                        // An interruption, such as from cancel(true), only ends the sleep early;
                        // the isCancelled check that follows stops the task.
                        Thread.sleep(1000);
                    } catch (InterruptedException ignore) {
                    }
                    if (isCancelled()) {
                        return null;
                    }
                } else {
                    Logger.logException(TAG, "doInBackground() JalvaZo.Device.Get() failed", exception);

                    result.error = exception;
                    return result;
                }
            }

            if (requestResult != null && requestResult.result != null) {
                try {
                    // Uses the fetched device info and the credentials that succeeded (oldAccount)
                    // to set the new account.
                    JalvaZo.Setup.setUserAccount(context.getApplicationContext(), requestFactory, requestResult.result, RequestTimeout.JALVAZO_DEFAULT, oldAccount, account);
                    result.requestResult = requestResult;

                    // The ping service gets oldAccount, the account that authenticated the fetch,
                    // not the newly set one.
                    DeviceSetupPingService.start(context, oldAccount);
                } catch (final IOException e) {
                    // A failed account update restarts the whole loop, so the device info is
                    // fetched again; oldAccount keeps its value.
                    if (SystemClock.uptimeMillis() - start < timeoutMillis) {
                        if (isCancelled()) {
                            return null;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignore) {
                        }
                        if (isCancelled()) {
                            return null;
                        }

                        continue;
                    } else {
                        Logger.log(TAG, "doInBackground() JalvaZo.Setup.setUser() failed: " + requestResult.exception);

                        result.error = e;
                        return result;
                    }
                }

                // Read again because the activity may have gone away during the network calls.
                context = contextRef.get();
                if (!isCancelled() && context != null) {
                    // The empty account here means the device accepted the unauthenticated fetch.
                    result.account = oldAccount;

                    return result;
                } else {
                    return null;
                }
            }
        } while (true);
    }
}
