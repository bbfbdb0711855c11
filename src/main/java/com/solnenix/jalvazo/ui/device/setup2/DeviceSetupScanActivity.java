/*
 * Lets the user pick the device's open hotspot from a Wi-Fi scan and then prepares the device for
 * setup. A pick loads the account and joins the chosen network; once the platform reports a
 * matching Wi-Fi network, a DeviceInfoTask runs over it to set the account on the device and fetch
 * its info. awaitingWifi guards the span from the pick to the first network callback, so late or
 * repeated callbacks open no extra screen. Success opens the hotspot screen with a new
 * DeviceSetupInfo; every failure goes through showError, which opens one error screen and
 * finishes.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import util.Logger;
import app.util.NetworkUtils;
import app.util.ViewUtils;
import settings.AppSettings;

import app.network.nsd.ConnectivityNetworkMonitor;
import app.network.nsd.NetworkConstants;
import app.network.nsd.NetworkRequestHolder;
import app.network.nsd.UrlConnector;
import app.network.nsd.WifiConnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ViewAnimator;

import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.SignedRequestFactories;
import com.solnenix.jalvazo.content.provider.ProviderReturnedNullException;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.services.DeviceSetupService;
import com.solnenix.jalvazo.ui.BaseActivity;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * Setup screen that lists the open Wi-Fi networks nearby, so the user can pick the device's
 * hotspot. After joining it, the user account is set on the device and its info is fetched; then
 * the Wi-Fi screen opens with the new setup info.
 */
public final class DeviceSetupScanActivity extends BaseActivity
        implements WifiConnector.WifiListener, AdapterView.OnItemClickListener {

    private WifiManager wifiManager;
    private WifiConnector wifiConnector;
    /**
     * Its callback is unregistered only in onDestroy, so network callbacks can still arrive after
     * onStop; the cleared awaitingWifi makes them do nothing.
     */
    private ConnectivityNetworkMonitor networkMonitor;
    private ArrayAdapter<String> adapter;
    /**
     * Child 0 shows progress, child 1 the network list.
     */
    private ViewAnimator animator;

    private AccountVO account;
    private String deviceSsid;
    /**
     * Read at pick time, before the phone joins the hotspot.
     */
    private String lastConnectedClientSsid;
    /**
     * True from the pick until the first network callback, and cleared in onStop.
     */
    private boolean awaitingWifi;
    /**
     * Non-null while the task runs; showScanResults then keeps the progress view in front.
     */
    private DeviceInfoTask deviceInfoTask;

    /**
     * Registered only between onStart and onStop; each scan-results broadcast rebuilds the list.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            showScanResults();
        }
    };

    private final ConnectivityNetworkMonitor.NetworkListener networkCallback = new ConnectivityNetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkAvailable(final UrlConnector network) {
            super.onNetworkAvailable(network);
            // The callback is handed to the UI thread, where awaitingWifi and the views are read
            // and written.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceSetupScanActivity.this.onNetworkAvailable(network);
                }
            });
        }

        @Override
        public void onNetworkLost(final UrlConnector network) {
            super.onNetworkLost(network);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A loss counts only while still waiting; once the task has started, the
                    // task's own result decides.
                    if (awaitingWifi) {
                        showError(null);
                    }
                }
            });
        }
    };

    /**
     * Only open networks are listed, because the device hotspot is joined without a password.
     * Each SSID is listed once.
     */
    private void showScanResults() {
        final List<String> ssids = new ArrayList<>();
        final List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // Null capabilities count as open. For example, "[WPA2-PSK-CCMP][ESS]" contains
                // PSK and is dropped, while "[ESS]" is listed.
                final String caps = result.capabilities != null ? result.capabilities : "";
                // Networks with an empty SSID are skipped, and an SSID seen from several access
                // points is kept once.
                if (!TextUtils.isEmpty(result.SSID) && !ssids.contains(result.SSID)
                        && !caps.contains("WEP") && !caps.contains("PSK") && !caps.contains("EAP") && !caps.contains("SAE")) {
                    ssids.add(result.SSID);
                }
            }
        }
        adapter.clear();
        adapter.addAll(ssids);
        // While a hotspot is being joined the progress stays in front.
        if (!awaitingWifi && deviceInfoTask == null) {
            // An empty list keeps the progress child instead of showing an empty list view.
            ViewUtils.setDisplayedChildIfChanged(animator, ssids.isEmpty() ? 0 : 1);
        }
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        final String ssid = (String) parent.getItemAtPosition(position);
        if (ssid == null) {
            return;
        }
        try {
            // Without a stored account the setup cannot go on, so the user is sent home.
            account = AccountVO.getById(getContentResolver(), AppSettings.getInstance(this).getAccountId());
        } catch (final ProviderReturnedNullException e) {
            Logger.log("DeviceSetupScanActivity", "onItemClick() no account: " + e);
            navigateToHome();
            return;
        }
        deviceSsid = ssid;
        // The network the phone is on now is offered first on the Wi-Fi screen.
        lastConnectedClientSsid = NetworkUtils.getWifiSsid(this);
        ViewUtils.setDisplayedChildIfChanged(animator, 0);
        awaitingWifi = true;
        // Joined without a password; the outcome arrives through the WifiListener callbacks below.
        wifiConnector.connect(deviceSsid, "open", null);
    }

    @Override
    public void onConnected(final WifiInfo wifiInfo, final boolean success) {
        if (success && awaitingWifi) {
            // Only a successful join while still waiting asks for a Wi-Fi network with internet
            // capability, which then reaches networkCallback.
            networkMonitor.requestNetwork(NetworkRequestHolder.builder().addTransport(NetworkConstants.wifi).addCapability(NetworkConstants.internet).build(), networkCallback);
        }
    }

    @Override
    public void onFailed() {
        // Failure, disabled Wi-Fi and timeout all count only while waiting and end at the
        // disconnected screen.
        if (awaitingWifi) {
            showError(null);
        }
    }

    @Override
    public void onDisabled() {
        if (awaitingWifi) {
            showError(null);
        }
    }

    @Override
    public void onTimeout() {
        if (awaitingWifi) {
            showError(null);
        }
    }

    void onNetworkAvailable(final UrlConnector network) {
        // Only the first network after the pick is used.
        if (!awaitingWifi) {
            return;
        }
        // Cleared before the task starts, so a second availability callback cannot start a second
        // task.
        awaitingWifi = false;
        try {
            final HttpRequestFactory requestFactory = SignedRequestFactories.getSignedFactory(this, network);
            deviceInfoTask = new DeviceInfoTask(this, requestFactory, account);
            deviceInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (final CertificateException e) {
            Logger.log("DeviceSetupScanActivity", "Failed to create HttpRequestFactory: " + e);
            showError(null);
        }
    }

    /**
     * A 401 from the server opens the another-account screen. Any other error opens the
     * disconnected screen.
     */
    void showError(final Exception exception) {
        // Cleared first so later Wi-Fi and network callbacks cannot call this again; finishing is
        // checked before a screen is opened.
        awaitingWifi = false;
        if (isFinishing()) {
            return;
        }
        if (exception instanceof HttpResponseException) {
            final HttpResponseException responseException = (HttpResponseException) exception;
            // A 401 only counts when NetworkUtils.isJalvazoServer accepts its headers; a 401 from
            // any other responder falls through to the disconnected screen.
            if (responseException.getStatusCode() == 401 && NetworkUtils.isJalvazoServer(responseException.getHeaders())) {
                startActivity(new Intent(this, DeviceSetupAnotherAccountActivity.class));
                finish();
                return;
            }
        }
        startActivity(new Intent(this, DeviceSetupDisconnectedActivity.class));
        finish();
    }

    void goToHotspotSetup(final AccountVO setupAccount, final DeviceInfo deviceInfo) {
        // Combines the account the task returned, the account loaded at the pick, the device info
        // and both SSIDs.
        final DeviceSetupService.DeviceSetupInfo setupInfo = new DeviceSetupService.DeviceSetupInfo(
                setupAccount, account, deviceInfo, deviceSsid, lastConnectedClientSsid);
        final Intent intent = new Intent(this, DeviceSetupHotspotActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_SETUP_INFO", setupInfo);
        startActivity(intent);
        finish();
    }

    private final class DeviceInfoTask extends AbstractSetAccountAndGetDeviceInfoTask {

        DeviceInfoTask(final Context context, final HttpRequestFactory requestFactory, final AccountVO account) {
            super(context, requestFactory, account);
        }

        @Override
        protected void onPostExecute(final DeviceInfoFetchResult result) {
            deviceInfoTask = null;
            // Checks run in order: no result, then the task's own error, then the request's
            // exception; only when all are absent is the fetched info used.
            if (result == null) {
                showError(null);
            } else if (result.error != null) {
                showError(result.error);
            } else if (result.requestResult.exception != null) {
                showError(result.requestResult.exception);
            } else {
                goToHotspotSetup(result.account, result.requestResult.result);
            }
        }
    }

    @Override
    public String getGAScreenName() {
        return "Device Setup Scan";
    }

    @Override
    public boolean shouldSSDPListen() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_setup_scan);
        animator = (ViewAnimator) findViewById(R.id.animator);
        // Backed by a mutable ArrayList, as clear and addAll change the list in place.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        final AbsListView listView = (AbsListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The WifiManager comes from the application context so it does not hold on to this
        // activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        networkMonitor = new ConnectivityNetworkMonitor((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
        wifiConnector = new WifiConnector(this);
        wifiConnector.setListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        wifiConnector.register();
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Shows the results already cached before the new scan completes.
        showScanResults();
        wifiManager.startScan();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(scanReceiver);
        wifiConnector.unregister();
        // Callbacks that arrive after leaving the screen are ignored.
        awaitingWifi = false;
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no screen opens
        // after the user has left.
        if (deviceInfoTask != null && deviceInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            deviceInfoTask.cancel(true);
        }
        deviceInfoTask = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        networkMonitor.unregisterCallback(networkCallback);
    }
}
