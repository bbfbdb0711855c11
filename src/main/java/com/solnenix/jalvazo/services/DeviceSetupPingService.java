/*
 * Keeps pinging the setup endpoint over a Wi-Fi network with internet capability every two seconds
 * until stopped or a ping fails. onCreate requests that network and starts a HandlerThread whose
 * ServiceHandler calls ping on message 1. The network callback stores the granted UrlConnector
 * under lock and triggers a ping, onStartCommand stores the account and starts the loop, and each
 * successful ping reschedules itself. When retries end without success it broadcasts
 * ACTION_PING_FAILED locally and stops the service.
 */
package com.solnenix.jalvazo.services;

import app.util.BuildUtils;
import util.Logger;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.nsd.ConnectivityNetworkMonitor;
import app.network.nsd.NetworkConstants;
import app.network.nsd.NetworkRequestHolder;
import app.network.nsd.UrlConnector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.client.SignedRequestFactories;
import com.solnenix.jalvazo.model.local.AccountVO;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

public final class DeviceSetupPingService extends Service {
    private static final String TAG = "DeviceSetupPingService";
    /**
     * Guards request; ping holds it for the whole network call, so a network change waits until
     * that call returns.
     */
    private final Object lock = new Object();
    private ConnectivityNetworkMonitor networkMonitor;
    private ServiceHandler handler;
    private final ConnectivityNetworkMonitor.NetworkListener callback = new ConnectivityNetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkAvailable(final UrlConnector network) {
            super.onNetworkAvailable(network);
            synchronized (lock) {
                request = network;
            }
            // Pings only after onStartCommand has set running, so a network granted before the
            // account arrives is just stored.
            if (running) {
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void onNetworkLost(final UrlConnector network) {
            super.onNetworkLost(network);
            synchronized (lock) {
                request = null;
            }
            // Drops pending pings; a later ping finds request null and makes no call.
            handler.removeCallbacksAndMessages(null);
        }
    };
    private UrlConnector request;
    private AccountVO account;
    private boolean running;

    public static void start(@NonNull final Context context, @NonNull final AccountVO account) {
        Intent service = new Intent(context, DeviceSetupPingService.class);
        service.putExtra("EXTRA_ACCOUNT", account);
        context.startService(service);
    }

    public static void stop(@NonNull final Context context) {
        context.stopService(new Intent(context, DeviceSetupPingService.class));
    }

    // Up to five attempts; an HTTP error response ends the retries at once.
    void ping() {
        // An IOException or CertificateException retries at once with no delay, for up to five
        // attempts in all.
        for (int i = 0; i < 5; i++) {
            try {
                synchronized (lock) {
                    // With no network held no request is made, yet the attempt counts as success
                    // and the next tick is still scheduled.
                    if (request != null) {
                        JalvaZo.Setup.pingDevice(getApplicationContext(),
                            SignedRequestFactories.getSignedFactory(this, request),
                            RequestTimeout.JALVAZO_DEFAULT, account);
                    }
                }
                if (running) {
                    handler.sendEmptyMessageDelayed(1, TimeUnit.SECONDS.toMillis(2));
                }
                return;
            } catch (HttpResponseException e) {
                Logger.error(TAG, "ping() failed", e);
                break;
            } catch (final IOException | CertificateException e) {
                Logger.error(TAG, "ping() failed", e);
            }
        }
        // Reached after an HTTP error or five failed attempts; the broadcast is skipped once
        // onDestroy has cleared running, but stopSelf is called either way.
        if (running) {
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            manager.sendBroadcast(
                new Intent("com.solnenix.jalvazo.services.DeviceSetupPingService.ACTION_PING_FAILED"));
        }
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        networkMonitor = new ConnectivityNetworkMonitor(
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        networkMonitor
            .requestNetwork(NetworkRequestHolder.builder().addTransport(NetworkConstants.wifi)
                .addCapability(NetworkConstants.internet).build(), callback);
        final HandlerThread thread = new HandlerThread("DeviceSetupPingServiceHandlerThread");
        thread.start();
        // Pings run on this thread, off the main thread, because they make blocking network calls.
        handler = new ServiceHandler(this, BuildUtils.requireNonNull(thread.getLooper()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        networkMonitor.unregisterCallback(callback);
        handler.removeCallbacksAndMessages(null);
        // Quitting the looper discards pending messages; a ping already in progress finishes
        // first.
        handler.getLooper().quit();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            account = intent.getParcelableExtra("EXTRA_ACCOUNT");
            if (account == null) {
                throw new IllegalArgumentException("EXTRA_ACCOUNT should not be null");
            }
            // A repeated start replaces the account and restarts the loop, dropping any scheduled
            // ping.
            handler.removeCallbacksAndMessages(null);
            running = true;
            synchronized (lock) {
                if (request != null) {
                    handler.sendEmptyMessage(1);
                }
            }
        }
        // The system does not restart the service after killing it; a null intent leaves the state
        // unchanged.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    private static final class ServiceHandler extends Handler {
        /**
         * If the service has been collected, message 1 does nothing.
         */
        private final WeakReference<DeviceSetupPingService> serviceRef;

        ServiceHandler(final DeviceSetupPingService service, final Looper looper) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    final DeviceSetupPingService service = serviceRef.get();
                    if (service != null) {
                        service.ping();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
