/*
 * Connects the user to a device that has been picked and chooses the next screen. When the device
 * is connected, `connect` loads the account and device records, then starts a background task that
 * fetches the device's "info" and "privacy" data. When that task finishes, `navigateForDevice`
 * opens the software update, analytics consent or widgets screen. When the device is not
 * connected, `connect` opens the re-setup flow instead. The helper also builds the lost-connection
 * dialog.
 */
package com.solnenix.jalvazo.helpers;

import util.Logger;

import dialog.AlertDialogBuilder;
import settings.AppSettings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.content.provider.ProviderReturnedNullException;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoInfo;
import com.solnenix.jalvazo.model.device.DevicePrivacy;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;
import com.solnenix.jalvazo.ui.device.settings.DeviceSettingsSoftwareUpdateActivity;
import com.solnenix.jalvazo.ui.device.setup2.ReSetupIntroActivity;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;
import com.solnenix.jalvazo.ui.privacy.ShareAnalyticsActivity;

import java.security.cert.CertificateException;

public final class JalvaZoConnectionDialogHelper {

    /**
     * A single shared instance, so every caller shares one `loadTask`.
     */
    private static final JalvaZoConnectionDialogHelper instance = new JalvaZoConnectionDialogHelper();
    /**
     * Holds the latest device-info load; starting a new one cancels an unfinished previous one.
     */
    private DeviceInfoLoadTask loadTask;

    private JalvaZoConnectionDialogHelper() {

    }

    /**
     * If the fetch fails, the task still navigates, with `deviceInfo` left null, which sends the
     * user to the widgets screen.
     */
    private final class DeviceInfoLoadTask extends AsyncTask<Void, Void, RequestResult<DeviceInfo>> {

        private final ConnectionParams params;
        private final AccountVO account;
        private final DeviceVO device;

        DeviceInfoLoadTask(ConnectionParams params, AccountVO account, DeviceVO device) {
            this.params = params;
            this.account = account;
            this.device = device;
        }

        @Override
        protected RequestResult<DeviceInfo> doInBackground(Void... params) {
            try {
                // `this.params` is required here because the varargs argument `params` hides the
                // field.
                return JalvaZo.Device.getDeviceInfo(this.params.activity, ApiClientFactory.getInstance(this.params.activity).getPlainRequestFactory(), RequestTimeout.DEFAULT, account, device, "info", "privacy");
            } catch (CertificateException e) {
                // Wrapping the certificate failure in a result lets `onPostExecute` log it like
                // any other request error.
                return new RequestResult<>(e);
            }
        }

        /**
         * A cancelled AsyncTask gets `onCancelled` instead of this method, so a load replaced by a
         * newer one never navigates.
         */
        @Override
        protected void onPostExecute(RequestResult<DeviceInfo> result) {
            // On error, `deviceInfo` keeps the null it was given in `connect`.
            if (result.exception != null) {
                Logger.warn("JalvaZoConnectionDialogHelper", result.exception.getLocalizedMessage());
            } else {
                this.params.deviceInfo = result.result;
            }

            navigateForDevice(params);
        }
    }

    /**
     * A mutable holder for one connection attempt; `deviceInfo` starts null and is filled in only
     * after a successful load.
     */
    private class ConnectionParams {

        private long deviceId;
        private String deviceName;
        private DeviceInfo deviceInfo;
        private BaseActivity activity;

        public ConnectionParams(long deviceId, String deviceName, DeviceInfo deviceInfo, BaseActivity activity) {
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.deviceInfo = deviceInfo;
            this.activity = activity;
        }
    }

    /**
     * Checks run in a fixed order: no info opens widgets; an update with status "ready" opens the
     * update screen; an unaccepted stats agreement opens the consent screen; anything else opens
     * widgets.
     */
    private void navigateForDevice(ConnectionParams params) {
        if (params.deviceInfo == null) {
            DeviceWidgetsActivity.start(params.activity, params.deviceId, params.deviceName);
            return;
        }

        DeviceInfoInfo info = params.deviceInfo.getInfo();

        if (info.getUpdateAvailable() != null) {
            // A ready update takes priority over the privacy check, so consent is asked only on a
            // later connection.
            if (info.getUpdateAvailable().getStatus().equals("ready")) {
                DeviceSettingsSoftwareUpdateActivity.start(params.activity, params.deviceId, DeviceListActivity.class);
                return;
            }
        }

        DevicePrivacy devicePrivacy = params.deviceInfo.getPrivacy();
        DevicePrivacy.PrivacyAgreement statsAgreement = devicePrivacy.getStatsAgreement();
        // When the stats agreement is missing or already accepted, the user goes straight to
        // widgets.
        if (statsAgreement != null && !statsAgreement.isAccepted()) {
            ShareAnalyticsActivity.launch(params.activity, params.deviceId, params.deviceName, devicePrivacy);
        } else {
            DeviceWidgetsActivity.start(params.activity, params.deviceId, params.deviceName);
        }
    }

    private void loadDeviceInfo(ConnectionParams params, AccountVO account, DeviceVO device) {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Passing true lets a running request be interrupted, not just skipped.
            loadTask.cancel(true);
        }

        loadTask = new DeviceInfoLoadTask(params, account, device);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static JalvaZoConnectionDialogHelper getInstance() {
        return instance;
    }

    private Dialog showLostConnectionDialog(final BaseActivity activity, String deviceName, final boolean returnToApps) {
        // A null or empty name falls back to a fixed label in the message.
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = "Pixelbox";
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setCancelable(false);
        final String finalDeviceName = deviceName;
        builder.setMessage(activity.getString(R.string.error_connect_device_named, finalDeviceName));
        builder.setPositiveButton(R.string.connection_dialog_go_home, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both callers pass false, so confirming the dialog always returns to home.
                if (!returnToApps) {
                    activity.navigateToHome();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!returnToApps) {
                    activity.navigateToHome();
                }
            }
        });

        Dialog dialog = builder.create();
        // The dialog is returned even when the activity is finishing, but it is shown, and the
        // analytics event sent, only when the activity is not finishing.
        if (!activity.isFinishing()) {
            dialog.show();
            AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(activity), "Pixelbox", "Lost Connection Dialog Shown");
        }

        return dialog;
    }

    public Dialog showConnectionLost(BaseActivity activity, DeviceVO device) {
        return showLostConnectionDialog(activity, device.name, false);
    }

    /**
     * Returns true whenever the device is reported connected, even if no load starts; returns
     * false after starting re-setup.
     */
    public boolean connect(BaseActivity activity, long deviceId, boolean isConnected, String deviceName, String wifi, String exception) {
        if (isConnected) {
            try {
                ConnectionParams params = new ConnectionParams(deviceId, deviceName, null, activity);
                long accountId = AppSettings.getInstance(activity).getAccountId();
                // A stored id of -1 means there is no account; this RuntimeException is not caught
                // below and escapes to the caller.
                if (accountId == -1L) {
                    throw new RuntimeException("Account id can not be null");
                }

                AccountVO account = AccountVO.getById(activity.getContentResolver(), accountId);

                DeviceVO device = DeviceVO.getById(activity.getContentResolver(), deviceId);
                // If either record is missing, nothing loads and no navigation happens.
                if (account != null && device != null) {
                    loadDeviceInfo(params, account, device);
                }
            } catch (ProviderReturnedNullException e) {
                // A provider lookup failure is only printed, which also leaves the user on the
                // current screen.
                e.printStackTrace();
            }

            return true;
        } else {
            // The re-setup screen receives the device id plus the wifi and exception strings as
            // given, and they may be null.
            Intent intent = new Intent(activity, ReSetupIntroActivity.class);
            intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
            intent.putExtra("EXTRA_JALVAZO_WIFI", wifi);
            intent.putExtra("EXTRA_JALVAZO_EXCEPTION", exception);
            activity.startActivity(intent);
            return false;
        }
    }

    public Dialog showConnectionLostForDevice(BaseActivity activity, DeviceVO device) {
        // Unlike `showConnectionLost`, this method accepts a null device and then uses the default
        // name.
        return showLostConnectionDialog(activity, device != null ? device.name : null, false);
    }
}
