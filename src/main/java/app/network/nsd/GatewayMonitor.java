/*
 * Keeps track of the gateway address that other code reads through getHost. A single process-wide
 * receiver listens for supplicant-state broadcasts. Each time the supplicant reports COMPLETED, it
 * cancels any running HostResolveTask and starts a new one on the thread pool. That task polls
 * every 100 ms until Wi-Fi is associated, a network is connected and an address is assigned. It
 * then sets host, possibly from the DHCP gateway, and sends local broadcasts that WifiConnector
 * listens for. The host field is shared between the background task and callers, and lock guards
 * its writes and getHost.
 */
package app.network.nsd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

public final class GatewayMonitor extends BroadcastReceiver {

    /**
     * Background poller that holds the context, Wi-Fi manager and connectivity monitor passed in
     * when it was started, and writes the enclosing instance's host.
     */
    private final class HostResolveTask extends AsyncTask<Void, Void, Void> {

        private final Context context;

        private final WifiManager wifiManager;

        private final ConnectivityNetworkMonitor connectivity;

        HostResolveTask(Context context, WifiManager wifiManager, ConnectivityNetworkMonitor connectivity) {
            super();
            this.context = context;
            this.wifiManager = wifiManager;
            this.connectivity = connectivity;
        }

        private boolean hasConnectedNetwork(List networks) {
            boolean connected = false;
            if (networks != null) {
                for (int i = 0; i < networks.size(); ++i) {
                    final NetworkInfo info = (NetworkInfo) networks.get(i);
                    if (info.isConnected()) {
                        connected = true;
                        break;
                    }
                }
            }
            return connected;
        }

        /**
         * Requires a connected Wi-Fi or mobile network. With no connectivity monitor the check
         * passes, so only the Wi-Fi state gates the loop.
         */
        private boolean isNetworkConnected() {
            boolean result = true;
            if (null != connectivity) {
                final List wifiNetworks = connectivity.getNetworkInfosByType(ConnectivityManager.TYPE_WIFI);
                final List cellularNetworks = connectivity.getNetworkInfosByType(ConnectivityManager.TYPE_MOBILE);
                result = hasConnectedNetwork(wifiNetworks) || hasConnectedNetwork(cellularNetworks);
            }
            return result;
        }

        private boolean isSupplicantCompleted(WifiInfo wifiInfo) {
            return (wifiInfo != null) && (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED);
        }

        /**
         * Loops until cancelled or until a gateway is found. It exits early only when the assigned
         * address is outside 192.168.1.x and DHCP info is available; otherwise it sleeps 100 ms
         * and tries again.
         */
        protected Void resolveHost(Void... ignored) {
            for (; !isCancelled();) {
                String previousHost = host;
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = 0;
                // The assignment inside the condition runs only after the first two checks pass. A
                // zero address means none has been assigned yet, so the loop keeps waiting.
                if (isSupplicantCompleted(wifiInfo) && isNetworkConnected() && ((ipAddress = wifiInfo.getIpAddress()) != 0)) {
                    synchronized (lock) {
                        // Each pass starts from the system property or its fixed default, so a
                        // DHCP gateway from an earlier pass does not carry over.
                        host = System.getProperty("jalvazo.gateway.host", "172.18.17.1");
                    }
                    if ((ipAddress & 0xff) != 192 || ((ipAddress >> 8) & 0xff) != 168
                            || ((ipAddress >> 16) & 0xff) != 1) {
                        final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                        if (dhcpInfo != null) {
                            final int gateway = dhcpInfo.gateway;
                            if (0 != gateway) {
                                synchronized (lock) {
                                    // Formats the DHCP gateway low byte first, so 0x0101A8C0
                                    // becomes 192.168.1.1.
                                    host = (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "." + ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff);
                                }
                                // Only a host that differs from the value at the start of this
                                // pass is announced.
                                if (!host.equals(previousHost)) {
                                    final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                                    final Intent intent = new Intent(ACTION_DEFAULT_HOST_CHANGED);
                                    broadcastManager.sendBroadcast(intent);
                                }
                            }
                            // Sent even when the DHCP gateway was zero. WifiConnector receives it
                            // and re-reads the connection info, and EXTRA_IP carries the raw
                            // address int.
                            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                            final Intent intent = new Intent(ACTION_SUPPLICANT_STATE_COMPLETED_AND_IP_ADDRESS_ASSIGNED);
                            intent.putExtra(EXTRA_IP, ipAddress);
                            broadcastManager.sendBroadcast(intent);
                            // One resolution ends the task; a later COMPLETED broadcast starts a
                            // new one.
                            break;
                        }
                    }
                }
                // An interrupt from cancel(true) lands here and is swallowed, and the isCancelled
                // check at the top of the loop then ends the task.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Ignored
                }
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return resolveHost(params);
        }
    }

    private static final String ACTION_DEFAULT_HOST_CHANGED = "com.solnenix.jalvazo.net.WifiConnectionReceiver.ACTION_DEFAULT_HOST_CHANGED";

    private static final String ACTION_SUPPLICANT_STATE_COMPLETED_AND_IP_ADDRESS_ASSIGNED = "com.solnenix.jalvazo.net.WifiConnectionReceiver.ACTION_SUPPLICANT_STATE_COMPLETED_AND_IP_ADDRESS_ASSIGNED";

    private static final String EXTRA_IP = "EXTRA_IP";

    private final Object lock = new Object();

    /**
     * Written by the background task under lock and returned by getHost under lock. It starts at
     * the system property value or the fixed default.
     */
    private String host = System.getProperty("jalvazo.gateway.host", "172.18.17.1");

    private WifiManager wifiManager;

    private ConnectivityNetworkMonitor connectivity;

    private HostResolveTask task;

    /**
     * Double-checked locking singleton; volatile makes the fully built instance visible to other
     * threads.
     */
    private static volatile GatewayMonitor instance;

    private boolean registered;

    public static GatewayMonitor getInstance() {
        if (null == instance) {
            synchronized(GatewayMonitor.class) {
                if (null == instance) {
                    instance = new GatewayMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Created lazily from the application context. It stays null if the service is unavailable,
     * and the task then skips the connectivity check.
     */
    private ConnectivityNetworkMonitor getConnectivity(Context context) {
        if (null == connectivity) {
            final ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != cm)
                connectivity = new ConnectivityNetworkMonitor(cm);
        }
        return connectivity;
    }

    private WifiManager getWifiManager(Context context) {
        if (null == wifiManager)
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager;
    }

    private void cancelTask() {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
            task.cancel(true);
    }

    private void startTask(final Context context, final WifiManager manager, final ConnectivityNetworkMonitor connectivity) {
        task = new HostResolveTask(context, manager, connectivity);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public String getHost() {
        synchronized (lock) {
            return host;
        }
    }

    /**
     * Registers once, on the application context. The sticky supplicant intent, if one is
     * returned, is passed straight to onReceive, so an association that has already completed
     * still starts resolution.
     */
    public void register(Context context) {
        if (!registered) {
            registered = true;
            // Initial state snapshot
            final Intent sticky = ContextCompat.registerReceiver(
                    context.getApplicationContext(),
                    this,
                    new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION),
                    ContextCompat.RECEIVER_EXPORTED);
            if (null != sticky)
                onReceive(context, sticky);
        }
    }

    /**
     * Does nothing unless register ran. It unregisters from the application context because
     * register used that context.
     */
    public void unregister(Context context) {
        if (registered) {
            registered = false;
            context.getApplicationContext().unregisterReceiver(this);
        }
    }

    /**
     * Ignores other actions and any supplicant state but COMPLETED. Otherwise it cancels any
     * unfinished task and starts a new one with the cached manager and monitor.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            final WifiManager manager = getWifiManager(context);
            final WifiInfo wifiInfo = manager.getConnectionInfo();
            if ((null != wifiInfo) && (SupplicantState.COMPLETED == wifiInfo.getSupplicantState())) {
                cancelTask();
                startTask(context, manager, getConnectivity(context));
            }
        }
    }
}
