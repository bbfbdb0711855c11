/*
 * Runs DNS-SD discovery through NsdManager for one service type at a time and resolves the
 * services it finds one after another. startDiscovery records the type and caller listener, stops
 * any earlier platform listener, builds fresh discovery and resolve listeners and starts
 * discovery. Each found service of the right type is queued, and the resolving flag lets only one
 * resolveService run; every resolve callback starts the next queued one. Resolved services are
 * kept in a list so onServiceLost can find them by name, and the caller hears about resolves and
 * losses as DiscoveredServiceInfo objects. stopDiscovery must be called with the same listener
 * that started the session.
 */
package app.network.nsd;

import util.Logger;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class NsdDiscoveryManager {
    public static final Companion Companion = new Companion();
    /**
     * Set in the static block from the Kotlin simple class name and used as the log tag
     * throughout.
     */
    private static final String TAG;
    /**
     * True while a resolveService call is in flight; it keeps more than one resolve from running
     * at once.
     */
    private final AtomicBoolean resolving;
    /**
     * The current platform listener; null before the first start and after a stop or a failed
     * start.
     */
    private NsdManager.DiscoveryListener discoveryListener;
    /**
     * While non-null it marks a session as active and makes startDiscovery refuse any other
     * listener.
     */
    private DiscoveryListener listener;
    /**
     * Successfully resolved services, searched by name when one is lost. Its iterators work on a
     * snapshot, so removing an entry during the search does not disturb the loop.
     */
    private final CopyOnWriteArrayList resolvedServices;
    private final NsdManager nsdManager;
    /**
     * Null after a stop or a failed start, which makes onServiceFound drop new services instead of
     * queueing them.
     */
    private NsdManager.ResolveListener resolveListener;
    /**
     * Found services waiting for their turn to be resolved, oldest first.
     */
    private final ConcurrentLinkedQueue pendingServices;

    /**
     * Filter for found services; UNKNOWN until the first startDiscovery.
     */
    private ServiceType serviceType;

    static {
        String tag = Reflection.getOrCreateKotlinClass(NsdDiscoveryManager.class).getSimpleName();
        Intrinsics.checkNotNull(tag);
        TAG = tag;
    }

    public NsdDiscoveryManager(NsdManager paramNsdManager)
    {
                Intrinsics.checkNotNullParameter(paramNsdManager, "nsdManager");
                this.nsdManager = paramNsdManager;
                this.pendingServices = new ConcurrentLinkedQueue();
                this.resolvedServices = new CopyOnWriteArrayList();
                this.resolving = new AtomicBoolean(false);
                this.serviceType = ServiceType.UNKNOWN;
    }

    private final void createDiscoveryListener()
    {
                this.discoveryListener = new NsdManager.DiscoveryListener()
                {
                        public void onDiscoveryStarted(String paramAnonymousString)
                        {
                                Logger.info(TAG, new StringBuilder().append("Service discovery started: ").append(paramAnonymousString).toString());
                            }

                        public void onDiscoveryStopped(String paramAnonymousString)
                        {
                                Logger.info(TAG, new StringBuilder().append("Service discovery stopped: ").append(paramAnonymousString).toString());
                            }

                        public void onServiceFound(NsdServiceInfo paramAnonymousNsdServiceInfo)
                        {
                                Intrinsics.checkNotNull(paramAnonymousNsdServiceInfo);

                                // The type must match the enum's string exactly: while discovering
                                // JALVAZO_PUBLIC_API, a service reported as "_jalvazo-papi._tcp."
                                // is ignored.
                                if (!Intrinsics.areEqual(paramAnonymousNsdServiceInfo.getServiceType(), serviceType.getValue())) {
                                        return;
                                    }
                                Logger.info(NsdDiscoveryManager.this.TAG, new StringBuilder().append("Service found! ").append(paramAnonymousNsdServiceInfo.getServiceName()).toString());
                                // Read once into a local so the queue and the resolve call below
                                // both use the same listener.
                                NsdManager.ResolveListener localResolveListener = resolveListener;
                                if (localResolveListener == null) {
                                        return;
                                    }
                                pendingServices.add(paramAnonymousNsdServiceInfo);
                                // Only one resolve runs at a time; the rest wait in the queue
                                if (resolving.compareAndSet(false, true)) {
                                        // poll takes the head of the queue, the oldest waiting
                                        // service, which need not be the one just found.
                                        nsdManager.resolveService((NsdServiceInfo)pendingServices.poll(), localResolveListener);
                                    }
                            }

                        public void onServiceLost(NsdServiceInfo paramAnonymousNsdServiceInfo)
                        {
                                NsdServiceInfo localNsdServiceInfo = null;
                                Intrinsics.checkNotNull(paramAnonymousNsdServiceInfo);
                                Logger.info(NsdDiscoveryManager.this.TAG, "Service lost " + paramAnonymousNsdServiceInfo.getServiceType());
                                // Matching is by service name only; type, host and port are not
                                // compared and the first match wins.
                                Iterator localIterator = resolvedServices.iterator();
                                while (localIterator.hasNext())
                                {
                                        NsdServiceInfo localObject = (NsdServiceInfo)localIterator.next();
                                        if (Intrinsics.areEqual(localObject.getServiceName(), paramAnonymousNsdServiceInfo.getServiceName())) {
                                                localNsdServiceInfo = localObject;
                                                break;
                                            }
                                    }
                                paramAnonymousNsdServiceInfo = localNsdServiceInfo;
                                // A lost service that was never resolved produces no callback, and
                                // if it is still queued it stays in the queue.
                                if (paramAnonymousNsdServiceInfo != null)
                                    {
                                        resolvedServices.remove(paramAnonymousNsdServiceInfo);
                                        NsdDiscoveryManager.DiscoveryListener localNsdDiscoveryManager = NsdDiscoveryManager.this.listener;
                                        if (localNsdDiscoveryManager != null) {
                                                localNsdDiscoveryManager.onServiceLost(NsdInfoMapper.toServiceInfo(paramAnonymousNsdServiceInfo));
                                            }
                                    }
                            }

                        public void onStartDiscoveryFailed(String paramAnonymousString, int paramAnonymousInt)
                        {
                                Logger.warn(NsdDiscoveryManager.this.TAG, new StringBuilder().append("Start service discovery failed ").append(paramAnonymousString).append(" ").append(paramAnonymousInt).toString());
                                // NsdManager has already dropped this listener, so only the
                                // manager's own state is cleared.
                                if (NsdDiscoveryManager.this.discoveryListener == this) {
                                        NsdDiscoveryManager.this.listener = null;
                                        NsdDiscoveryManager.this.discoveryListener = null;
                                        NsdDiscoveryManager.this.resolveListener = null;
                                    }
                            }

                        public void onStopDiscoveryFailed(String paramAnonymousString, int paramAnonymousInt)
                        {
                                Logger.warn(NsdDiscoveryManager.this.TAG, new StringBuilder().append("Stop service discovery failed ").append(paramAnonymousString).append(" ").append(paramAnonymousInt).toString());
                            }
                    };
            }

    private final void createResolveListener() {
        this.resolveListener = new NsdManager.ResolveListener() {
            public void onResolveFailed(NsdServiceInfo paramAnonymousNsdServiceInfo, int paramAnonymousInt) {
                Intrinsics.checkNotNull(paramAnonymousNsdServiceInfo);
                Logger.warn(NsdDiscoveryManager.this.TAG, "Service resolve failed " + paramAnonymousNsdServiceInfo.getServiceName() + ", error: " + paramAnonymousInt);
                // The flag is cleared, then the next queued service is resolved.
                resolving.set(false);
                // The queue is checked before claiming the flag, so an empty queue leaves
                // resolving false for the next found service to start.
                if (!pendingServices.isEmpty() && resolving.compareAndSet(false, true)) {
                    nsdManager.resolveService((NsdServiceInfo) pendingServices.poll(), this);
                }
            }

            public void onServiceResolved(NsdServiceInfo paramAnonymousNsdServiceInfo) {
                Intrinsics.checkNotNull(paramAnonymousNsdServiceInfo);
                Logger.info(NsdDiscoveryManager.this.TAG, "Service " + paramAnonymousNsdServiceInfo.getServiceName() + " resolved (" + paramAnonymousNsdServiceInfo.getHost() + ":" + paramAnonymousNsdServiceInfo.getPort() + ")");
                resolving.set(false);
                // Resolving the same name twice adds two entries, and onServiceLost removes only
                // the first of them.
                resolvedServices.add(paramAnonymousNsdServiceInfo);

                app.network.nsd.NsdDiscoveryManager.DiscoveryListener localNsdDiscoveryManager = listener;
                if (localNsdDiscoveryManager != null) {
                    localNsdDiscoveryManager.onServiceResolved(NsdInfoMapper.toServiceInfo(paramAnonymousNsdServiceInfo));
                }

                // Continue with the next queued service
                if (!pendingServices.isEmpty()) {
                    // The flag is set before resolveService is called so that onServiceFound,
                    // seeing it true, only queues its service.
                    resolving.set(true);
                    nsdManager.resolveService((NsdServiceInfo) pendingServices.poll(), this);
                }
            }
        };
    }

    /**
     * A new session may start when none is active, or when the caller passes the listener already
     * in use, which restarts discovery, possibly with a new type. Any other listener while one is
     * active gets an Exception with the message "Discovery already in progress". The pending queue
     * and resolved list are not cleared here.
     */
    public final void startDiscovery(ServiceType paramServiceType, DiscoveryListener paramDiscoveryListener)
    {
        Intrinsics.checkNotNullParameter(paramServiceType, "service");
        Intrinsics.checkNotNullParameter(paramDiscoveryListener, "listener");
        if ((this.listener == null) || (Intrinsics.areEqual(paramDiscoveryListener, this.listener))) {
            this.serviceType = paramServiceType;
            this.listener = paramDiscoveryListener;
            if (this.discoveryListener != null) {
                // The old platform listener is stopped before fresh listeners replace it, so the
                // old one cannot keep reporting into this session.
                this.nsdManager.stopServiceDiscovery(this.discoveryListener);
            }
            createResolveListener();
            createDiscoveryListener();
            // Protocol 1 is NsdManager.PROTOCOL_DNS_SD.
            this.nsdManager.discoverServices(this.serviceType.getValue(), 1, this.discoveryListener);
            return;
        }
        // The exception is a checked Exception thrown without a throws clause, so a caller
        // catching only RuntimeException will not catch it.
        throw sneakyThrow(new Exception("Discovery already in progress"));
    }

    /**
     * Only the listener that started the session can stop it; any other listener only causes a
     * warning. After a stop, an in-flight resolve may still finish, but with listener null nobody
     * is told.
     */
    public final void stopDiscovery(DiscoveryListener paramDiscoveryListener)
    {
        Intrinsics.checkNotNullParameter(paramDiscoveryListener, "listener");
        if (Intrinsics.areEqual(this.listener, paramDiscoveryListener))
        {
                this.listener = null;
                this.nsdManager.stopServiceDiscovery(this.discoveryListener);
                this.discoveryListener = null;
                this.resolveListener = null;
            } else {
                Logger.warn(TAG, "Discovery was not stopped, unknown listener");
            }
    }

    // Throws a checked exception without declaring it in the method signature
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and compiles to a plain throw of the original object; the
        // method never returns, and its RuntimeException return type lets call sites write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Gives outside code read access to the log tag.
     */
    public static final class Companion
    {
        private Companion() {}

        public final String getTag() {
            return TAG;
        }
    }

    public static abstract interface DiscoveryListener
    {
        public abstract void onServiceLost(DiscoveredServiceInfo paramDiscoveredServiceInfo);

        public abstract void onServiceResolved(DiscoveredServiceInfo paramDiscoveredServiceInfo);
    }

    /**
     * Each value is a DNS-SD type string with a trailing dot, matched exactly by onServiceFound
     * and by fromValue.
     */
    public static enum ServiceType
    {
        UNKNOWN(""),
        JALVAZO_PRIVATE_API("_jalvazo-papi._tcp."),
        JALVAZO_PUBLIC_API("_jalvazo-api._tcp."),
        JALVAZO_FIRMWARE_API("_jalvazo-fwapi._tcp.");

        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
        public static final Companion Companion = new Companion();
        private final String value;

        private ServiceType(String paramString)
        {
                        this.value = paramString;
                    }

        public static EnumEntries getEntries() {
            return ENTRIES;
        }

        public final String getValue() {
            return this.value;
        }

        public static final class Companion
        {
            private Companion() {}

            /**
             * Linear scan over all constants by exact string: "_jalvazo-api._tcp." returns
             * JALVAZO_PUBLIC_API, while an unlisted type such as "_x._tcp." falls through to
             * UNKNOWN.
             */
            public final NsdDiscoveryManager.ServiceType fromValue(String paramString) {
                Intrinsics.checkNotNullParameter(paramString, "value");
                ServiceType[] values = NsdDiscoveryManager.ServiceType.values();
                int count = values.length;
                for (int j = 0; j < count; j++) {
                    ServiceType type = values[j];
                    if (Intrinsics.areEqual(type.getValue(), paramString)) {
                        return type;
                    }
                }
                return ServiceType.UNKNOWN;
            }
        }
    }

}
