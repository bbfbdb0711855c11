/*
 * Value object that NsdInfoMapper builds from a resolved NsdServiceInfo and that
 * NsdDiscoveryManager hands to its DiscoveryListener. Type, TXT records and host must be non-null;
 * the name may be null. Two instances are equal when all five fields match, and hashCode combines
 * the same fields so equal objects hash alike.
 */
package app.network.nsd;

import java.net.InetAddress;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class DiscoveredServiceInfo {
    private final NsdDiscoveryManager.ServiceType serviceType;
    private final Map txtRecords;
    private final InetAddress host;
    private final int port;
    /**
     * May be null: the constructor checks the other three reference arguments but not this one.
     */
    private String serviceName;

    public DiscoveredServiceInfo(String paramString, NsdDiscoveryManager.ServiceType paramServiceType, Map paramMap, InetAddress paramInetAddress, int paramInt)
    {
                // Each check throws NullPointerException naming the parameter before any field is
                // set, so a half-built object never escapes.
                Intrinsics.checkNotNullParameter(paramServiceType, "serviceType");
                Intrinsics.checkNotNullParameter(paramMap, "txtRecords");
                Intrinsics.checkNotNullParameter(paramInetAddress, "host");
                this.serviceName = paramString;
                this.serviceType = paramServiceType;
                this.txtRecords = paramMap;
                this.host = paramInetAddress;
                this.port = paramInt;
            }

    public final String getServiceName() {
        return this.serviceName;
    }

    public final Map getTxtRecords() {
        return this.txtRecords;
    }

    public boolean equals(Object paramObject)
    {
        if (this == paramObject) {
            return true;
        }
        if (!(paramObject instanceof DiscoveredServiceInfo)) {
            return false;
        }
        paramObject = (DiscoveredServiceInfo)paramObject;
        // Service types are compared by identity, which works because they are enum constants; the
        // name, map and host use null-tolerant equals.
        return (Intrinsics.areEqual(this.serviceName, ((DiscoveredServiceInfo)paramObject).serviceName)) && (this.serviceType == ((DiscoveredServiceInfo)paramObject).serviceType) && (Intrinsics.areEqual(this.txtRecords, ((DiscoveredServiceInfo)paramObject).txtRecords)) && (Intrinsics.areEqual(this.host, ((DiscoveredServiceInfo)paramObject).host)) && (this.port == ((DiscoveredServiceInfo)paramObject).port);
    }

    public int hashCode()
    {
        String str = this.serviceName;
        int nameHash;
        if (str == null) {
            nameHash = 0;
        } else {
            nameHash = str.hashCode();
        }
        // Port is added last without a multiplier, so two infos that differ only in port 80 versus
        // 81 get hash codes that differ by exactly 1. A null name counts as 0.
        return (((nameHash * 31 + this.serviceType.hashCode()) * 31 + this.txtRecords.hashCode()) * 31 + this.host.hashCode()) * 31 + this.port;
    }

    public String toString()
    {
        String str = this.serviceName;
        NsdDiscoveryManager.ServiceType localServiceType = this.serviceType;
        Map localMap = this.txtRecords;
        InetAddress localInetAddress = this.host;
        int localPort = this.port;
        // The printed label is the literal in this string, not the class name, so log searches
        // must use that label.
        return "JalvaZoNsdServiceInfo(serviceName=" + str + ", serviceType=" + localServiceType + ", txtRecords=" + localMap + ", host=" + localInetAddress + ", port=" + localPort + ")";
    }
}
