/*
 * Runs SSDP discovery in the background while the app is in use and records each found UPnP device
 * for the signed-in account. onCreate builds the SsdpDiscovery with an authorized request factory
 * and subscribes to connectivity changes. Those changes start discovery when a network is up, and
 * when it drops they stop it and mark every stored device offline. requestSearch starts the
 * service or, if it already runs, asks the running discovery to refresh. Found devices arrive
 * through the DeviceListener callback.
 */
package com.solnenix.jalvazo.services;

import app.util.BuildUtils;
import util.Logger;
import app.util.NetworkUtils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.upnp.SsdpDiscovery;
import com.solnenix.jalvazo.upnp.UPNPDevice;
import com.solnenix.jalvazo.utils.DeviceUtils;

import java.security.cert.CertificateException;

public final class UpnpDiscoveryService extends Service implements SsdpDiscovery.DeviceListener {

    /**
     * Does nothing when the app is in the background, so a search request made then is lost rather
     * than queued.
     */
    public static void requestSearch(Context context) {
        Intent intent = new Intent(context, UpnpDiscoveryService.class);
        intent.setAction(ACTION_SEARCH_NOW);

        // only start the service while the app is in the foreground
        if (App.isAppInForeground(context)) {
            context.startService(intent);
        }
    }

    private static final String ACTION_SEARCH_NOW = ".actions.SEARCH_NOW";

    private SsdpDiscovery discovery;

    /**
     * On an emulator any received broadcast restarts discovery, skipping the connectivity check;
     * on a device only CONNECTIVITY_ACTION counts, restarting on connect and stopping on
     * disconnect.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BuildUtils.isEmulator()) {
                restartDiscovery();
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (NetworkUtils.isNetworkConnected(context)) {
                    restartDiscovery();
                } else {
                    stopDiscovery();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            final ApiClientFactory apiClientFactory = ApiClientFactory.getInstance(this);
            discovery = new SsdpDiscovery(apiClientFactory.getAuthorizedRequestFactory(), this);
        } catch (CertificateException e) {
            stopSelf();
            return;
        }

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // the receiver is only registered once discovery has been created
        if (discovery != null) {
            unregisterReceiver(connectivityReceiver);
        }

        // stop discovery, if necessary
        if (discovery != null) {
            discovery.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only SEARCH_NOW triggers a refresh; START_NOT_STICKY means the system will not recreate the
     * service after killing it, leaving restart to the next requestSearch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, @SuppressWarnings("UnusedParameters") int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_SEARCH_NOW)) {
                if (discovery != null) {
                    discovery.refresh();
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Devices found while no account is signed in are ignored, not stored for later.
     */
    @Override
    public void onDeviceFound2(UPNPDevice upnpDevice) {
        AccountVO account = ((App) getApplication()).getAccount();
        if (account != null) {
            Logger.info("UpnpDiscoveryService", "onDeviceFound() " + upnpDevice);
            DeviceUtils.storeUpnpDevice(this, account, upnpDevice);
        }
    }

    /**
     * Null-checked because discovery is null when setup failed in onCreate.
     */
    protected void restartDiscovery() {
        if (discovery != null) {
            discovery.start();
        }
    }
    /**
     * Marks devices offline even when discovery is null, since that step needs only the content
     * resolver.
     */
    protected void stopDiscovery() {
        if (discovery != null) {
            discovery.stop();
        }

        // no network: mark all devices as offline
        DeviceUtils.setAllDevicesOffline(BuildUtils.requireNonNull(getContentResolver()));
    }
}
