/*
 * Shared base for sign-in screens. A subclass supplies the login request through LoginTask, and
 * runLogin performs it off the main thread, stores or refreshes the local account row through the
 * content provider, then fetches the account's devices and checks each one in parallel before
 * syncing them. runLogin decides whether the account still needs activation and keeps that account
 * in the account field, which navigateAfterLogin then reads to choose the next screen. The field
 * can also arrive through onNewIntent. shouldSSDPListen returns false for every subclass.
 */
package com.solnenix.jalvazo.ui.login;

import app.provider.ProviderContract;
import app.concurrent.ExecutorFactory;
import util.Logger;
import app.util.ToastHelper;

import settings.AppSettings;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.google.api.client.http.HttpRequestFactory;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestResult2;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.content.provider.ProviderReturnedNullException;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.LoginResponse;
import com.solnenix.jalvazo.model.web.WebDevice;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;
import com.solnenix.jalvazo.ui.device.setup2.DeviceSetupIntroActivity;
import com.solnenix.jalvazo.ui.login.account_activation.AccountActivationActivity;
import com.solnenix.jalvazo.utils.DeviceUtils;

import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class BaseLoginActivity extends BaseActivity {

    protected InputMethodManager inputMethodManager;

    protected final ToastHelper helper = ToastHelper.getInstance();

    /**
     * Set when the logged-in account still needs activation; navigateAfterLogin consumes it and
     * resets it to null.
     */
    private AccountVO account;

    protected boolean skipsActivation() {
        return false; // override if needed
    }

    protected void navigateAfterLogin(int deviceCount) {
        Intent intent;
        // Goes to activation when a pending account exists or the subclass skips activation; the
        // account extra can then be null. Otherwise 0 devices opens device setup and 3 devices
        // open the device list, both as a fresh task.
        if (account != null || skipsActivation()) {
            intent = new Intent(this, AccountActivationActivity.class);
            intent.putExtra("EXTRA_NOT_ACTIVATED_ACCOUNT", account);
            // Cleared so that a later call without a new login does not reopen activation.
            account = null;
        } else if (deviceCount == 0) {
            // This is to clear up the stack, so it won't return back to SignIn/SignUp page anymore
            intent = Intent.makeRestartActivityTask(new ComponentName(this, DeviceSetupIntroActivity.class));
        } else {
            intent = Intent.makeRestartActivityTask(new ComponentName(this, DeviceListActivity.class));
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent before its extra is read.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Replaces the pending account with the extra, so an intent without the extra resets the field
     * to null; it is called from onNewIntent only, not from onCreate.
     */
    private void handleIntent(Intent i) {
        AccountVO account = i.getParcelableExtra("EXTRA_NOT_ACTIVATED_ACCOUNT");
        this.account = account;
    }

    @Override
    public final boolean shouldSSDPListen() {
        return false;
    }

    /**
     * Wraps login responses that report OK but lack a required field, so that they travel as an
     * error inside RequestResult2.
     */
    protected static final class ServerErrorException extends Exception {
        ServerErrorException(String message) {
            super(message);
        }
    }

    /**
     * Subclasses provide the login name and the HTTP call. doInBackground always delegates to
     * runLogin, whose TaskResult carries both the login result and the device result.
     */
    protected abstract class LoginTask extends AsyncTask<Void, Void, TaskResult> {

        private final String tag = "AbstractLoginTask";

        protected abstract String getLogin();

        protected abstract RequestResult2 performRequest(HttpRequestFactory httpRequestFactory);

        /**
         * Removes the first local account row whose remote id matches but whose login differs; a
         * null cursor or a delete count of 0 raises ProviderReturnedNullException.
         */
        private void disposeExistingAccountForRemoteId(ContentResolver contentResolver, String login, String remoteId)
                throws ProviderReturnedNullException {

            Cursor cursor = contentResolver.query(ProviderContract.Accounts.CONTENT_URI, new String[]{"_id"},
                    "account_remote_id=? AND account_login != ?",
                    new String[]{remoteId, login}, null);
            if (cursor == null) {
                String errorMessage = "disposeExistingAccountForRemoteIdWithDifferentLogin() failed: query returned null";
                Logger.error(tag, errorMessage);
                throw new ProviderReturnedNullException(errorMessage);
            }
            try {
                if (cursor.moveToFirst()) {
                    Uri uri = ProviderContract.Accounts.buildUriForSegment(cursor.getString(0));
                    if (contentResolver.delete(uri, null, null) == 0) {
                        throw new ProviderReturnedNullException("Failed to delete account with existing remote id");
                    }
                }
            } finally {
                // finally closes the cursor on both the normal path and the throwing path.
                cursor.close();
            }

        }

        /**
         * Each early return leaves its reason in taskResult: a certificate failure, a cancel, a
         * non-OK login, a missing api key or user id, or a provider failure. deviceResult is
         * filled only once the account is stored.
         */
        protected final TaskResult runLogin(Void... voids) {
            Thread.currentThread().setName("AbstractLoginTask");
            TaskResult taskResult = new TaskResult();
            ApiClientFactory apiClientFactory;
            HttpRequestFactory defaultRequestFactory;
            RequestResult2<LoginResponse> loginResult;
            try {
                apiClientFactory = ApiClientFactory.getInstance(BaseLoginActivity.this);
                defaultRequestFactory = apiClientFactory.getDefaultRequestFactory();
                loginResult = performRequest(defaultRequestFactory);
            } catch (CertificateException e) {
                taskResult.apiResult = new RequestResult2<>(e);
                return taskResult;
            }
            taskResult.apiResult = loginResult;

            if (isCancelled()) {
                return taskResult;
            }

            // A null result or any status other than exactly "OK" returns with apiResult holding
            // the server answer as it came.
            if (loginResult.result == null || !"OK".equals(loginResult.result.getStatus())) {
                return taskResult;
            }

            String apiKey = loginResult.result.getApiKey();
            if (TextUtils.isEmpty(apiKey)) {
                String errorMessage = "Registered account api_key is null or empty";
                Logger.error(tag, errorMessage);
                ServerErrorException ex = new ServerErrorException(errorMessage);
                taskResult.apiResult = new RequestResult2<>(ex);
                return taskResult;
            }
            String remoteId = loginResult.result.getUserId();
            if (TextUtils.isEmpty(remoteId)) {
                String errorMessage = "Registered account user_id is null or empty";
                Logger.error(tag, errorMessage);
                ServerErrorException ex = new ServerErrorException(errorMessage);
                taskResult.apiResult = new RequestResult2<>(ex);
                return taskResult;
            }

            Context context = getApplicationContext();
            ContentResolver contentResolver = context.getContentResolver();

            long accountId;
            AccountVO account;
            try {
                // Must run before the lookup by login, so a stale row with this remote id is gone
                // before a new row for it is inserted.
                disposeExistingAccountForRemoteId(contentResolver, this.getLogin(), remoteId);

                account = AccountVO.getByLogin(contentResolver, getLogin());
                if (account == null) {
                    ContentValues values = new ContentValues(4);
                    values.put("account_login", getLogin());
                    values.put("account_name", loginResult.result.getUserName());
                    values.put("account_api_key", apiKey);
                    values.put("account_remote_id", remoteId);
                    // Last cancel check before the new row is written.
                    if (isCancelled()) {
                        return taskResult;
                    }
                    Uri accountUri = contentResolver.insert(ProviderContract.Accounts.CONTENT_URI, values);
                    if (accountUri == null) {
                        String errorMessage = "Inserting account failed! " + values;
                        throw new ProviderReturnedNullException(errorMessage);
                    }
                    // The new row id is read back from the returned Uri and the row is reloaded,
                    // so account holds the stored values rather than the ContentValues.
                    accountId = Long.parseLong(ProviderContract.Accounts.getIdFromUri(accountUri));
                    account = AccountVO.getById(contentResolver, accountId);
                } else {
                    accountId = account.id;
                    ContentValues values = new ContentValues(3);
                    // Only changed columns are written, and an empty name from the server never
                    // overwrites the stored one. With no changes, no update runs and the loaded
                    // account is kept.
                    if (!apiKey.equals(account.apiKey)) {
                        values.put("account_api_key", apiKey);
                    }
                    if (!remoteId.equals(account.remoteId)) {
                        values.put("account_remote_id", remoteId);
                    }
                    String name = loginResult.result.getUserName();
                    if (!TextUtils.isEmpty(name) && !name.equals(account.name)) {
                        values.put("account_name", name);
                    }
                    if (values.size() != 0) {
                        Uri uri = ProviderContract.Accounts.buildUriFromId(accountId);
                        if (contentResolver.update(uri, values, null, null) == 0) {
                            throw new ProviderReturnedNullException("Failed to update current account");
                        }
                        account = AccountVO.getById(contentResolver, accountId);
                    }
                }
            } catch (ProviderReturnedNullException e) {
                taskResult.apiResult = new RequestResult2<>(e);
                return taskResult;
            }

            if (account == null) {
                // Reached only when the reload by id returns nothing; this error is thrown rather
                // than put into taskResult.
                throw new RuntimeException("Failed to find account with id: " + accountId);
            }

            // apiResult still holds the login response here. If email confirmation is reported
            // false, or the subclass skips activation, the account goes to navigateAfterLogin
            // through the field and no account id is saved. Otherwise the id becomes the current
            // account in AppSettings.
            if ((taskResult.apiResult.result != null && !taskResult.apiResult.result.getEmailConfirmation()) ||
                    BaseLoginActivity.this.skipsActivation()) {
                BaseLoginActivity.this.account = account;
            } else {
                AppSettings.getInstance(BaseLoginActivity.this)
                        .setAccountId(accountId);
            }

            // The device list is requested with an AccountVO built from the fresh api key alone.
            taskResult.deviceResult = JalvaZoWeb.Device.getDevices(context, defaultRequestFactory, new AccountVO(apiKey));
            if (isCancelled()) {
                return taskResult;
            }

            List<WebDevice> webDevices = taskResult.deviceResult.result;
            if (webDevices == null) {
                return taskResult;
            }

            // Now go perform the possible device sync

            // Perform the sync in parallel
            final int deviceCount = webDevices.size();
            // Shared result list guarded by lock; each DeviceCheckTask adds at most one entry, so
            // the final size is at most the number of non-null devices.
            final List<DeviceUtils.DeviceSyncResult> devices = new ArrayList<>(deviceCount);
            final HttpRequestFactory plainRequestFactory = apiClientFactory.getPlainRequestFactory();
            // At most 5 checks run at once; with 12 devices, the other 7 wait in the queue and
            // count against the same 10-second wait.
            final ExecutorService executor = ExecutorFactory.newNamedThreadPool(5, tag + "-%d");
            final Object lock = new Object();
            // Tasks hold the context weakly; a task that finds it cleared adds no result.
            final WeakReference<Context> contextRef = new WeakReference<>(context);
            for (int i = 0; i < deviceCount; i++) {
                WebDevice curr = webDevices.get(i);
                if (curr != null) {
                    executor.submit(new DeviceCheckTask(contextRef, plainRequestFactory, account, curr, devices, lock));
                }
            }

            // shutdown lets queued tasks finish but accepts no more, which awaitTermination needs
            // before it can report true.
            executor.shutdown();
            boolean allChecked = false;
            try {
                // Waits at most 10 seconds. An interrupt is swallowed, and the sync still runs
                // with whatever results have been added by then, but old devices are removed only
                // when every check finished.
                allChecked = executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }

            final List<DeviceUtils.DeviceSyncResult> finishedDevices;
            // The copy is taken under the same lock the tasks use, because late tasks may still be
            // adding results after a timeout.
            synchronized (lock) {
                finishedDevices = new ArrayList<>(devices);
            }
            // allChecked is false after a timeout or an interrupt.
            DeviceUtils.syncDevices(context, account, finishedDevices, allChecked);

            return taskResult;
        }

        @Override
        protected TaskResult doInBackground(Void... requests) {
            return this.runLogin(requests);
        }
    }

    /**
     * Carries both results out of runLogin; deviceResult stays null whenever the task stops before
     * the device request.
     */
    static final class TaskResult {
        RequestResult2<LoginResponse> apiResult;
        RequestResult<List<WebDevice>> deviceResult;

        TaskResult() {
        }
    }

    /**
     * Fetches live info for one device with the fast timeout and records it, or the exception
     * thrown, as a DeviceSyncResult in the shared list.
     */
    private static final class DeviceCheckTask implements Runnable {

        private final WeakReference<Context> contextRef;
        private final HttpRequestFactory client;
        private final AccountVO account;
        private final WebDevice device;
        private final List<DeviceUtils.DeviceSyncResult> devices;
        private final Object lock;

        DeviceCheckTask(WeakReference<Context> context, HttpRequestFactory client, AccountVO account, WebDevice device,
                        List<DeviceUtils.DeviceSyncResult> devices, Object lock) {
            this.contextRef = context;
            this.client = client;
            this.account = account;
            this.device = device;
            this.devices = devices;
            this.lock = lock;
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            // Any exception from the fetch is kept in the result instead of escaping, so a failing
            // device still adds an entry.
            DeviceUtils.DeviceSyncResult result = new DeviceUtils.DeviceSyncResult(device);
            try {
                result.setDeviceInfo(DeviceUtils.fetchDeviceInfo(context, client, RequestTimeout.JALVAZO_FAST, account,
                        device.getInternalIp(), device.getRemoteId()));
            } catch (Exception ex) {
                result.setException(ex);
            }
            synchronized (lock) {
                devices.add(result);
            }
        }
    }
}
