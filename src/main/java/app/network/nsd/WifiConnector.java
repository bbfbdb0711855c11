/*
 * Connects the device to a requested Wi-Fi network and reports the outcome to a WifiListener.
 * connect builds a WifiConfiguration and first checks whether that SSID is already connected. If
 * not, it tries reflective connect calls, then falls back to addNetwork, disabling other networks,
 * enableNetwork and reconnect, and arms a 15 second timeout. WifiStateReceiver, installed by
 * register, turns authentication errors, Wi-Fi being disabled and GatewayMonitor's
 * address-assigned local broadcast into listener calls. Every outcome path clears currentConfig
 * and the timeout, and all listener calls and timeouts run through a main-looper handler.
 */
package app.network.nsd;

import app.util.BuildUtils;
import util.Logger;
import app.util.NetworkUtils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

public final class WifiConnector {

    /**
     * One receiver serves both the system broadcasts in filter and the local broadcast registered
     * separately in register.
     */
    private final class WifiStateReceiver extends BroadcastReceiver {

        final IntentFilter filter;

        WifiStateReceiver() {
            super();
            filter = new IntentFilter();
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (null == action)
                return;
            switch (action) {
            case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                // Only an authentication error counts as a failure; other supplicant changes are
                // ignored.
                final int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                switch(error) {
                case WifiManager.ERROR_AUTHENTICATING:
                    notifyDisconnected();
                    break;
                }
                break;
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                final int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    onWifiDisabled();
                    break;
                }
                break;
            // Sent locally by GatewayMonitor once an address is assigned. The current connection
            // info is re-read rather than taken from the intent.
            case ACTION_SUPPLICANT_STATE_COMPLETED_AND_IP_ADDRESS_ASSIGNED:
                final WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null)
                    handleConnectionInfo(info);
                break;
            }
        }
    }

    private static final String ACTION_SUPPLICANT_STATE_COMPLETED_AND_IP_ADDRESS_ASSIGNED = "com.solnenix.jalvazo.net.WifiConnectionReceiver.ACTION_SUPPLICANT_STATE_COMPLETED_AND_IP_ADDRESS_ASSIGNED";

    private final Context context;

    private final WifiManager wifiManager;

    private final Handler handler;

    private final ConnectivityNetworkMonitor connectivityTracker;

    private final LocalBroadcastManager broadcastManager;

    private WifiConfiguration currentConfig;

    /**
     * Posted by scheduleTimeout and removed on every outcome; it fires only if no outcome arrives
     * within 15 seconds.
     */
    private final Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            onTimeout();
        }
    };

    private WifiListener listener;

    private final WifiStateReceiver receiver;

    private boolean receiverRegistered;

    public WifiConnector(Context context) {
        this(context, BuildUtils.requireNonNull((WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)));
    }

    public WifiConnector(Context context, WifiManager wifiManager) {
        super();
        receiver = new WifiStateReceiver();
        this.context = context;
        this.wifiManager = wifiManager;
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityTracker = new ConnectivityNetworkMonitor(cm);
        // Runs on the main looper, so timeouts and posted connection results reach the listener on
        // the main thread.
        handler = new Handler(context.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Quotes the SSID. WPA and WPA2 take a raw 64-hex-digit key as is and quote any other
     * passphrase, so "abc" becomes "\"abc\"". WEP puts hex keys of length 10, 26 or 58 into slot 0
     * raw and quotes anything else. "open" sets no key management, and an unknown security string
     * leaves only the SSID set.
     */
    private WifiConfiguration createConfiguration(String ssid, String security, String password) {
        final WifiConfiguration config = new WifiConfiguration();
        config.SSID = '\"' + ssid + '\"';
        switch (security) {
        case "WPA":
        case "WPA2":
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            if (!TextUtils.isEmpty(password)) {
                if (password.matches("[0-9A-Fa-f]{64}"))
                    config.preSharedKey = password;
                else
                    config.preSharedKey = '\"' + password + '\"';
            }
            break;
        case "WEP":
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            if (!TextUtils.isEmpty(password)) {
                final int length = password.length();
                if (((length == 10) || (length == 26) || (length == 58)) && (password.matches("[0-9A-Fa-f]*")))
                    config.wepKeys[0] = password;
                else
                    config.wepKeys[0] = '\"' + password + '\"';
            }
            break;
        case "open":
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            break;
        default:
            break;
        }
        return config;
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
     * Arms the 15 000 ms timeout; handleConnectionInfo, notifyDisconnected and onWifiDisabled
     * remove it.
     */
    private void scheduleTimeout() {
        handler.postDelayed(timeoutTask, 15_000);
    }

    /**
     * Posting defers the listener call until after connect has returned true.
     */
    void postConnected(final WifiInfo wifiInfo) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                handleConnectionInfo(wifiInfo);
            }
        });
    }

    /**
     * Returns true when a connection is already in place or an attempt was started, and false if
     * Wi-Fi cannot be enabled or the network cannot be added. The final enableNetwork result is
     * also returned.
     */
    public boolean connect(String ssid, String security, String password) {
        // Drops any timeout or posted result left over from an earlier request.
        handler.removeCallbacksAndMessages(null);
        currentConfig = null;
        if ((!wifiManager.isWifiEnabled()) && (!wifiManager.setWifiEnabled(true))) {
            return false;
        }
        currentConfig = createConfiguration(ssid, security, password);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // An association that is already complete and has an address is reported at once, without
        // reconnecting.
        if ((connectionInfo != null)
                && (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED)
                && (connectionInfo.getIpAddress() != 0)) {
            String bssid = connectionInfo.getBSSID();
            // When either BSSID is unknown, matching falls back to comparing quoted SSIDs.
            if (currentConfig.BSSID == null || bssid == null) {
                if (NetworkUtils.equalsQuotedSsid(currentConfig.SSID, connectionInfo.getSSID())) {
                    postConnected(connectionInfo);
                    return true;
                }
            } else if (NetworkUtils.equalsSsid(bssid, currentConfig.BSSID)) {
                postConnected(connectionInfo);
                return true;
            }
        }
        // Only logs a warning; the attempt continues without the permission.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
            Logger.warn("WifiConnectionHelper", "ACCESS_FINE_LOCATION is not granted!");
        final int currentNetworkId;
        // Finds a saved network by BSSID first, then by SSID; -1 means none matched or the list is
        // unavailable.
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            int networkId = -1;
            if (currentConfig.BSSID != null) {
                for (WifiConfiguration configuration : configuredNetworks) {
                    if (NetworkUtils.equalsSsid(currentConfig.BSSID, configuration.BSSID)) {
                        networkId = configuration.networkId;
                        break;
                    }
                }
            }
            if (networkId == -1) {
                for (WifiConfiguration configuration : configuredNetworks) {
                    if (NetworkUtils.equalsQuotedSsid(currentConfig.SSID, configuration.SSID)) {
                        networkId = configuration.networkId;
                        break;
                    }
                }
            }
            currentNetworkId = networkId;
        } else {
            currentNetworkId = -1;
        }
        // A reflective connect by saved id takes priority; a true result means a matching connect
        // method was found.
        if (currentNetworkId != -1) {
            if (WifiReflection.connectNetworkId(wifiManager, currentNetworkId)) {
                scheduleTimeout();
                return true;
            }
        }
        // Tried next for unsaved networks, and for saved ones when no id-based connect method
        // exists.
        if (WifiReflection.connectConfiguration(wifiManager, currentConfig)) {
            scheduleTimeout();
            return true;
        }
        final int idToConnect;
        // The configuration is added only when no saved entry matched; a failed add ends the
        // request with false.
        if (currentNetworkId == -1) {
            idToConnect = wifiManager.addNetwork(currentConfig);
            if (idToConnect == -1) {
                Logger.warn("WifiConnectionHelper", "Failed to add network: " + currentConfig);
                return false;
            }
        } else {
            idToConnect = currentNetworkId;
        }
        scheduleTimeout();
        // Disables every saved network whose SSID differs, so the enabled one is the only
        // candidate.
        if (configuredNetworks != null) {
            for (WifiConfiguration configuration : configuredNetworks) {
                if (!NetworkUtils.equalsQuotedSsid(currentConfig.SSID, configuration.SSID)) {
                    wifiManager.disableNetwork(configuration.networkId);
                }
            }
        }
        final boolean enabled = wifiManager.enableNetwork(idToConnect, true);
        wifiManager.reconnect();
        return enabled;
    }

    /**
     * Called on authentication errors. It cancels the timeout and forgets the request before
     * notifying the listener.
     */
    void notifyDisconnected() {
        handler.removeCallbacks(timeoutTask);
        currentConfig = null;
        if (listener != null)
            listener.onFailed();
    }

    void onTimeout() {
        handler.removeCallbacks(timeoutTask);
        currentConfig = null;
        if (listener != null)
            listener.onTimeout();
    }

    /**
     * Acts only on COMPLETED with a connected Wi-Fi or mobile network. The listener is told
     * whether the SSID matches the pending request; a match also cancels the timeout and clears
     * the request, while a mismatch keeps waiting.
     */
    void handleConnectionInfo(WifiInfo wifiInfo) {
        final SupplicantState state = wifiInfo.getSupplicantState();
        if (state == null)
            return;
        switch (state) {
        case COMPLETED:
            final List wifiNetworks = connectivityTracker.getNetworkInfosByType(ConnectivityManager.TYPE_WIFI);
            final List cellularNetworks = connectivityTracker.getNetworkInfosByType(ConnectivityManager.TYPE_MOBILE);
            if (hasConnectedNetwork(wifiNetworks) || hasConnectedNetwork(cellularNetworks)) {
                // With no pending request, this is reported as not connected to the requested
                // SSID.
                final boolean connected = currentConfig != null ? NetworkUtils.equalsQuotedSsid(wifiInfo.getSSID(), currentConfig.SSID) : false;
                if (connected) {
                    handler.removeCallbacks(timeoutTask);
                    currentConfig = null;
                }
                if (listener != null)
                    listener.onConnected(wifiInfo, connected);
            }
            break;
        default:
            break;
        }
    }

    void onWifiDisabled() {
        handler.removeCallbacks(timeoutTask);
        currentConfig = null;
        if (listener != null)
            listener.onDisabled();
    }

    /**
     * Starts listening for Wi-Fi state changes.
     *
     * @see #unregister()
     */
    public void register() {
        // Registers once, with the context for system broadcasts and with the local manager for
        // GatewayMonitor's action.
        if (!receiverRegistered) {
            receiverRegistered = true;
            ContextCompat.registerReceiver(context, receiver, receiver.filter, ContextCompat.RECEIVER_EXPORTED);
            broadcastManager.registerReceiver(receiver, new IntentFilter(ACTION_SUPPLICANT_STATE_COMPLETED_AND_IP_ADDRESS_ASSIGNED));
        }
    }

    /**
     * Sets the Wi-Fi listener.
     * @param listener the listener
     */
    public void setListener(WifiListener listener) {
        this.listener = listener;
    }

    /**
     * Stops listening for Wi-Fi state changes.
     *
     * @see #register()
     */
    public void unregister() {
        // Also cancels any pending timeout and posted result, even if the receiver was never
        // registered.
        handler.removeCallbacksAndMessages(null);
        if (receiverRegistered) {
            receiverRegistered = false;
            broadcastManager.unregisterReceiver(receiver);
            try {
                // The exception is swallowed if the system registration is already gone.
                context.unregisterReceiver(receiver);
            } catch(IllegalArgumentException e) {
                // Do nothing
            }
        }
    }

    public interface WifiListener {

        void onConnected(WifiInfo wifiInfo, boolean connectedToRequestedSsid);

        void onFailed();

        void onDisabled();

        void onTimeout();
    }
}
