/*
 * Base screen for device-setup errors that lets the user retry. Try again joins the device's open
 * SSID. onConnected then asks for a Wi-Fi network with internet capability, and the callback hops
 * to the UI thread. onNetworkAvailable runs DeviceInfoTask with a factory signed for that network.
 * The task ends on the hotspot setup screen or, through showError, on the another-account or
 * disconnected screen. The awaitingWifi flag makes only the first network event after a retry act.
 * handleIntent must fill setupInfo before startSetup runs.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import util.Logger;
import app.util.NetworkUtils;

import app.network.nsd.ConnectivityNetworkMonitor;
import app.network.nsd.NetworkConstants;
import app.network.nsd.NetworkRequestHolder;
import app.network.nsd.UrlConnector;
import app.network.nsd.WifiConnector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.client.SignedRequestFactories;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.services.DeviceSetupService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;

import java.security.cert.CertificateException;

public abstract class BaseDeviceSetupErrorActivity extends BaseActivity implements WifiConnector.WifiListener {
    private WifiConnector wifiStateHelper;

    private DeviceSetupService.DeviceSetupInfo setupInfo;
    private ConnectivityNetworkMonitor networkWatcher;
    /**
     * Set by startSetup and cleared by the first network event or by onStop, so late callbacks do
     * nothing.
     */
    private boolean awaitingWifi;

    /**
     * At most one task runs: a new one is started only after the previous one is cancelled.
     */
    private DeviceInfoTask deviceInfoTask;

    private void cancelDeviceInfoTask() {
        if (deviceInfoTask != null && deviceInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            // With cancel(true), onCancelled clears loading and onPostExecute is skipped.
            deviceInfoTask.cancel(true);
        }
    }

    protected void openDeviceList() {
        // Makes the device list the root of a fresh task, so back leaves the app instead of
        // returning into setup.
        Intent intent = Intent.makeRestartActivityTask(new ComponentName(this, DeviceListActivity.class));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected final DeviceSetupService.DeviceSetupInfo getSetupInfo() {
        return setupInfo;
    }

    void showError(final Exception exception) {
        // Guards against starting a second screen when an earlier error already finished this one.
        if (isFinishing()) {
            return;
        }

        if (exception instanceof HttpResponseException) {
            HttpResponseException responseException = (HttpResponseException) exception;
            // The same 401 test the task uses, so a rejected account leads to choosing another
            // account.
            if (responseException.getStatusCode() == 401 && NetworkUtils.isJalvazoServer(responseException.getHeaders())) {
                startActivity(new Intent(this, DeviceSetupAnotherAccountActivity.class));
                finish();
                return;
            }
        }

        // Every other case, including a null exception, goes to the disconnected screen.
        startActivity(new Intent(BaseDeviceSetupErrorActivity.this, DeviceSetupDisconnectedActivity.class));
        finish();
    }

    void goToHotspotSetup(final AccountVO account, final DeviceInfo deviceInfo) {
        Intent intent = new Intent(this, DeviceSetupHotspotActivity.class);

        setupInfo.setWifi(setupInfo.getWifi());

        // Same key that handleIntent reads, so the next screen can read setupInfo the same way.
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_SETUP_INFO", setupInfo);
        startActivity(intent);
        finish();
    }

    private final class DeviceInfoTask extends AbstractSetAccountAndGetDeviceInfoTask {

        DeviceInfoTask(final Context context, final HttpRequestFactory requestFactory, final AccountVO account) {
            super(context, requestFactory, account);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isFinishing()) {
                return;
            }

            setLoading(true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            setLoading(false);
        }

        @Override
        protected void onPostExecute(final DeviceInfoFetchResult result) {
            handleResult(result);
        }

        /**
         * When error is null the task has always set requestResult, so the later branches can
         * dereference it.
         */
        protected void handleResult(final DeviceInfoFetchResult result) {
            setLoading(false);
            if (result == null) {
                showError(null);
            } else if (result.error != null) {
                showError(result.error);
            } else if (result.requestResult.exception != null) {
                showError(result.requestResult.exception);
            } else {
                DeviceInfo deviceInfo = result.requestResult.result;
                goToHotspotSetup(result.account, deviceInfo);
            }
        }
    }

    void onNetworkAvailable(final UrlConnector network) {
        // Only the first available network after startSetup counts.
        if (!awaitingWifi) {
            return;
        }

        awaitingWifi = false;
        // Drops any earlier task before starting the new one.
        cancelDeviceInfoTask();

        try {
            // The factory is bound to this network so requests go over the device's Wi-Fi.
            HttpRequestFactory requestFactory = SignedRequestFactories.getSignedFactory(this, network);

            deviceInfoTask = new DeviceInfoTask(this, requestFactory, setupInfo.getAccount());
            deviceInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (final CertificateException e) {
            Logger.log("BaseDeviceSetupErrorActivity", "Failed to create HttpRequestFactory: " + e);

            // A certificate failure shows the generic disconnected screen.
            showError(null);
        }
    }

    void onNetworkLost() {
        if (!awaitingWifi) {
            return;
        }

        showError(null);
    }
    /**
     * The callbacks are moved onto the UI thread because the handlers touch views, the task and
     * activity state.
     */
    private final ConnectivityNetworkMonitor.NetworkListener networkCallback = new ConnectivityNetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkAvailable(final UrlConnector network) {
            super.onNetworkAvailable(network);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseDeviceSetupErrorActivity.this.onNetworkAvailable(network);
                }
            });
        }

        @Override
        public void onNetworkLost(final UrlConnector network) {
            super.onNetworkLost(network);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseDeviceSetupErrorActivity.this.onNetworkLost();
                }
            });
        }
    };

    /**
     * Loading stays on until the task starts and finishes, or until an error screen replaces this
     * one.
     */
    protected void startSetup() {
        setLoading(true);

        awaitingWifi = true;
        // Joins the device SSID as an open network with no password.
        wifiStateHelper.connect(setupInfo.getDeviceSsid(), "open", null);
    }

    /**
     * Subclasses override this to show progress; it is called on the UI thread.
     */
    protected void setLoading(final boolean isLoading) {
        // default implementation does nothing
    }

    @Override
    public void onConnected(final WifiInfo wifiInfo, final boolean success) {
        // A failed join is ignored here; only a successful join while awaiting Wi-Fi leads to the
        // network request.
        if (!success) {
            return;
        }

        if (awaitingWifi) {
            networkWatcher.requestNetwork(NetworkRequestHolder.builder().addTransport(NetworkConstants.wifi).addCapability(NetworkConstants.internet).build(), networkCallback);
        }
    }

    @Override
    public boolean shouldSSDPListen() {
        return false;
    }

    /**
     * Must run before startSetup or goToHotspotSetup, which both dereference setupInfo.
     */
    protected void handleIntent(final Intent intent) {
        if (intent == null) {
            throw new NullPointerException("Intent must not be null");
        }

        setupInfo = intent.getParcelableExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_SETUP_INFO");
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onDisabled() {

    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onBackPressed() {
        // Back leaves setup for the device list instead of the previous screen.
        openDeviceList();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        networkWatcher = new ConnectivityNetworkMonitor((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
        wifiStateHelper = new WifiConnector(this);
        wifiStateHelper.setListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the Wi-Fi listener and the network callback so neither calls into a destroyed
        // activity.
        wifiStateHelper.unregister();
        networkWatcher.unregisterCallback(networkCallback);

        cancelDeviceInfoTask();
    }

    public void onGotItClick(final View view) {
        openDeviceList();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                openDeviceList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with unregister in onStop, so Wi-Fi events arrive only while the screen is
        // visible.
        wifiStateHelper.register();
    }

    @Override
    protected void onStop() {
        super.onStop();

        wifiStateHelper.unregister();
        // Clearing the flag makes network events that arrive after leaving the screen do nothing.
        awaitingWifi = false;

        if (deviceInfoTask != null && deviceInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            deviceInfoTask.cancel(true);
        }
    }

    public void onTryAgainClick(final View view) {
        startSetup();
    }
}
