/*
 * Wraps a ConnectivityManager behind one of two strategies picked once in the constructor, and
 * forwards every public call to that strategy along with the manager. The modern strategy
 * registers real platform callbacks, keeping one adapter per NetworkListener so it can be
 * unregistered later; each adapter turns Network objects into cached UrlConnector wrappers before
 * calling the listener. The legacy strategy registers nothing and instead reports one shared
 * UrlConnector as available right away. Callers subclass NetworkListener, pair each register or
 * request call with unregisterCallback, and pass a UrlConnector to bindToNetwork to pin the
 * process to its network.
 */
package app.network.nsd;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import collection.UriCache;

public final class ConnectivityNetworkMonitor {
    /**
     * Set once in the constructor and never replaced, so every later call uses the same strategy
     * and its listener map.
     */
    private final NetworkStrategy strategy;
    private final ConnectivityManager connectivityManager;

    public ConnectivityNetworkMonitor(ConnectivityManager paramConnectivityManager)
    {
        this.connectivityManager = paramConnectivityManager;
        // Only one case yields the legacy strategy: SDK_INT exactly M with RELEASE "6.0" or
        // "6.0.0". Release "6.0.1" on M, every lower SDK and every higher SDK all end up with
        // ModernNetworkStrategy.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt <= Build.VERSION_CODES.M)
        {
            if (sdkInt == Build.VERSION_CODES.M)
            {
                // Only the initial 6.0 release gets the single-network fallback
                String str = Build.VERSION.RELEASE;
                if (("6.0".equals(str)) || ("6.0.0".equals(str)))
                {
                    this.strategy = new LegacyNetworkStrategy();
                    // The early return skips the assignment below; without it the final field
                    // would be assigned twice.
                    return;
                }
                this.strategy = new ModernNetworkStrategy();
            } else{
                this.strategy = new ModernNetworkStrategy();
            }
        } else
            this.strategy = new ModernNetworkStrategy();
    }

    /**
     * Passing null unbinds: both strategies then call bindProcessToNetwork(null), which clears the
     * process binding. Below SDK M neither strategy does anything.
     */
    public void bindToNetwork(UrlConnector paramUrlConnector)
    {
        this.strategy.bindToNetwork(this.connectivityManager, paramUrlConnector);
    }

    /**
     * The result may be null: legacy returns null when no info exists for the type, modern when
     * getAllNetworks gives null. A modern call that finds no matching network returns an empty
     * list instead.
     */
    public List getNetworkInfosByType(int paramInt)
    {
        return this.strategy.getNetworkInfos(this.connectivityManager, paramInt);
    }

    /**
     * With the modern strategy the listener is wrapped in a single adapter that is reused across
     * register and request calls; with the legacy one the listener hears onNetworkAvailable before
     * this returns and nothing is registered.
     */
    public void registerCallback(NetworkRequestHolder paramNetworkRequestHolder, NetworkListener paramNetworkListener)
    {
        this.strategy.registerCallback(this.connectivityManager, paramNetworkRequestHolder, paramNetworkListener);
    }

    public void requestNetwork(NetworkRequestHolder paramNetworkRequestHolder, NetworkListener paramNetworkListener)
    {
        this.strategy.requestNetwork(this.connectivityManager, paramNetworkRequestHolder, paramNetworkListener);
    }

    /**
     * A listener that was never registered, or any listener under the legacy strategy, is ignored
     * here without error.
     */
    public void unregisterCallback(NetworkListener paramNetworkListener)
    {
        this.strategy.unregisterCallback(this.connectivityManager, paramNetworkListener);
    }

    private interface NetworkStrategy
    {
        List getNetworkInfos(ConnectivityManager paramConnectivityManager, int paramInt);

        void requestNetwork(ConnectivityManager paramConnectivityManager, NetworkRequestHolder paramNetworkRequestHolder,  NetworkListener paramNetworkListener);

        void unregisterCallback(ConnectivityManager paramConnectivityManager, NetworkListener paramNetworkListener);

        void registerCallback(ConnectivityManager paramConnectivityManager, NetworkRequestHolder paramNetworkRequestHolder, NetworkListener paramNetworkListener);

        void bindToNetwork(ConnectivityManager paramConnectivityManager, UrlConnector paramUrlConnector);
    }

    /**
     * Treats the device as having a single network: every listener gets the same snapshot object,
     * made with the no-argument UrlConnector constructor, and no platform callback is registered,
     * which is why unregistering has nothing to do.
     */
    private static final class LegacyNetworkStrategy
            implements NetworkStrategy
    {
        private final UrlConnector snapshot = new UrlConnector();

        public List getNetworkInfos(ConnectivityManager paramConnectivityManager, int paramInt)
        {
            NetworkInfo localNetworkInfo = paramConnectivityManager.getNetworkInfo(paramInt);
            // The single NetworkInfo for the type goes into an immutable one-element list; null
            // means the platform reports no network of that type.
            return localNetworkInfo != null ? Collections.singletonList(localNetworkInfo) : null;
        }

        public void requestNetwork(ConnectivityManager paramConnectivityManager, NetworkRequestHolder paramNetworkRequestHolder, NetworkListener paramNetworkListener)
        {
            // Availability is reported synchronously on the caller's thread, so the listener runs
            // before requestNetwork returns.
            paramNetworkListener.onNetworkAvailable(this.snapshot);
        }

        public void unregisterCallback(ConnectivityManager paramConnectivityManager, NetworkListener paramNetworkListener)
        {
        }

        public void registerCallback(ConnectivityManager paramConnectivityManager, NetworkRequestHolder paramNetworkRequestHolder, NetworkListener paramNetworkListener)
        {
            paramNetworkListener.onNetworkAvailable(this.snapshot);
        }

        public void bindToNetwork(ConnectivityManager paramConnectivityManager, UrlConnector paramUrlConnector)
        {
            // bindProcessToNetwork exists only from M on, so on older SDKs the call is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                Network localNetwork;
                if (paramUrlConnector != null) {
                    localNetwork = paramUrlConnector.strategy.getNetwork();
                } else {
                    localNetwork = null;
                }
                paramConnectivityManager.bindProcessToNetwork(localNetwork);
            }
        }
    }

    /**
     * Uses the per-network platform APIs and maps each NetworkListener to its own
     * NetworkCallbackAdapter, so the exact callback object passed to ConnectivityManager can later
     * be found and unregistered.
     */
    private static final class ModernNetworkStrategy
            implements NetworkStrategy
    {
        /**
         * Keyed by listener; an entry lives from the first request or register call for that
         * listener until unregisterCallback removes it.
         */
        private final UriCache callbackMap = new UriCache();

        public List getNetworkInfos(ConnectivityManager paramConnectivityManager, int paramInt)
        {
            // Example: with networks A of type 1 and B of type 0, asking for type 1 returns a list
            // with only A's info; a network whose info comes back null is left out as well.
            Network[] arrayOfNetwork = paramConnectivityManager.getAllNetworks();
            if (arrayOfNetwork != null)
            {
                ArrayList localArrayList = new ArrayList(arrayOfNetwork.length);
                int j = arrayOfNetwork.length;
                for (int index = 0; index < j; index++)
                {
                    try
                    {
                        NetworkInfo localNetworkInfo = paramConnectivityManager.getNetworkInfo(arrayOfNetwork[index]);
                        if ((localNetworkInfo != null) && (localNetworkInfo.getType() == paramInt))
                            localArrayList.add(localNetworkInfo);
                    }
                    // networks whose info cannot be read are skipped
                    catch (NullPointerException localNullPointerException) {}
                }
                return localArrayList;
            }
            return null;
        }

        public void requestNetwork(ConnectivityManager paramConnectivityManager, NetworkRequestHolder paramNetworkRequestHolder, NetworkListener paramNetworkListener)
        {
            NetworkRequest localNetworkRequest = (NetworkRequest)paramNetworkRequestHolder.getRequest();
            // Looking up the adapter first means repeated calls for one listener hand
            // ConnectivityManager the same callback object instead of a new one each time.
            NetworkCallbackAdapter localNetworkCallbackAdapter = (NetworkCallbackAdapter) this.callbackMap.get(paramNetworkListener);
            NetworkCallbackAdapter localObject = localNetworkCallbackAdapter;
            if (localNetworkCallbackAdapter == null)
            {
                localObject = new NetworkCallbackAdapter(paramNetworkListener);
                this.callbackMap.put(paramNetworkListener, localObject);
            }
            paramConnectivityManager.requestNetwork(localNetworkRequest, localObject);
        }

        public void unregisterCallback(ConnectivityManager paramConnectivityManager, NetworkListener paramNetworkListener)
        {
            // The map entry is removed only after unregisterNetworkCallback returns, so if that
            // call throws the entry stays.
            NetworkCallbackAdapter localNetworkCallbackAdapter = (NetworkCallbackAdapter) this.callbackMap.get(paramNetworkListener);
            if (localNetworkCallbackAdapter != null)
            {
                paramConnectivityManager.unregisterNetworkCallback(localNetworkCallbackAdapter);
                this.callbackMap.remove(paramNetworkListener);
            }
        }

        public void registerCallback(ConnectivityManager paramConnectivityManager, NetworkRequestHolder paramNetworkRequestHolder, NetworkListener paramNetworkListener)
        {
            NetworkRequest localNetworkRequest = (NetworkRequest)paramNetworkRequestHolder.getRequest();
            // Shares callbackMap with requestNetwork, so a listener used with both methods is
            // served by one adapter.
            NetworkCallbackAdapter localNetworkCallbackAdapter = (NetworkCallbackAdapter) this.callbackMap.get(paramNetworkListener);
            NetworkCallbackAdapter localObject = localNetworkCallbackAdapter;
            if (localNetworkCallbackAdapter == null)
            {
                localObject = new NetworkCallbackAdapter(paramNetworkListener);
                this.callbackMap.put(paramNetworkListener, localObject);
            }
            paramConnectivityManager.registerNetworkCallback(localNetworkRequest, localObject);
        }

        public void bindToNetwork(ConnectivityManager paramConnectivityManager, UrlConnector paramUrlConnector)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network localNetwork;
                if (paramUrlConnector != null) {
                    localNetwork = paramUrlConnector.strategy.getNetwork();
                } else {
                    localNetwork = null;
                }
                paramConnectivityManager.bindProcessToNetwork(localNetwork);
            }
        }

        /**
         * Turns ConnectivityManager callbacks into NetworkListener calls, swapping each Network
         * for a UrlConnector.
         */
        private static final class NetworkCallbackAdapter
                extends ConnectivityManager.NetworkCallback {
            /**
             * Caches one UrlConnector per Network, so the listener receives the identical object
             * from onAvailable, onLosing and onLost for a given network and can match them by
             * reference. Entries are kept after onLost.
             */
            private final UriCache snapshots = new UriCache();
            private final NetworkListener listener;

            NetworkCallbackAdapter(NetworkListener paramNetworkListener)
            {
                this.listener = paramNetworkListener;
            }

            private UrlConnector getSnapshot(Network paramNetwork)
            {
                UrlConnector localUrlConnector = (UrlConnector) this.snapshots.get(paramNetwork);
                UrlConnector localObject = localUrlConnector;
                if (localUrlConnector == null)
                {
                    localObject = new UrlConnector(paramNetwork);
                    this.snapshots.put(paramNetwork, localObject);
                }
                return localObject;
            }

            public void onAvailable(Network paramNetwork)
            {
                super.onAvailable(paramNetwork);
                this.listener.onNetworkAvailable(getSnapshot(paramNetwork));
            }

            public void onLosing(Network paramNetwork, int paramInt)
            {
                super.onLosing(paramNetwork, paramInt);
                // The int is passed through unchanged; Android supplies it as the number of
                // milliseconds the network is expected to last.
                this.listener.onNetworkLosing(getSnapshot(paramNetwork), paramInt);
            }

            public void onLost(Network paramNetwork)
            {
                super.onLost(paramNetwork);
                this.listener.onNetworkLost(getSnapshot(paramNetwork));
            }
        }
    }

    /**
     * Every event method has an empty body, so a subclass overrides only the events it needs and
     * the rest are dropped.
     */
    public abstract static class NetworkListener
    {
        public void onNetworkAvailable(UrlConnector paramUrlConnector) {}

        public void onNetworkLosing(UrlConnector paramUrlConnector, int paramInt) {}

        public void onNetworkLost(UrlConnector paramUrlConnector) {}
    }
}
