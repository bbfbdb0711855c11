/*
 * Converts a platform NsdServiceInfo into a DiscoveredServiceInfo for NsdDiscoveryManager's
 * callbacks. It brings the reported type into the enum's form and looks it up with fromValue,
 * decodes every TXT attribute value from UTF-8 bytes into an insertion-ordered map, and copies
 * name, host and port across. A null type, attribute value or host makes the conversion throw
 * NullPointerException.
 */
package app.network.nsd;

import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class NsdInfoMapper {
    public static final DiscoveredServiceInfo toServiceInfo(NsdServiceInfo paramNsdServiceInfo) {
        return buildServiceInfo(paramNsdServiceInfo);
    }

    private static final DiscoveredServiceInfo buildServiceInfo(NsdServiceInfo paramNsdServiceInfo) {
        String str1 = paramNsdServiceInfo.getServiceName();
        NsdDiscoveryManager.ServiceType.Companion companionSC = NsdDiscoveryManager.ServiceType.Companion;
        String str2 = paramNsdServiceInfo.getServiceType();
        Intrinsics.checkNotNull(str2);
        // Bring the type to the enum's form: no leading dot, a trailing dot
        String str3 = StringsKt.removePrefix(str2, ".");
        if (!StringsKt.endsWith(str2, ".", false)) {
            str3 = str3 + ".";
        }

        NsdDiscoveryManager.ServiceType localObject3 = companionSC.fromValue(str3);

        Object localObject1 = paramNsdServiceInfo.getAttributes();
        Intrinsics.checkNotNullExpressionValue(localObject1, "getAttributes(...)");

        // The map is sized up front from the attribute count and keeps the attributes in the order
        // the platform map iterates them.
        LinkedHashMap localLinkedHashMap = new LinkedHashMap(MapsKt.mapCapacity(((Map) localObject1).size()));
        Iterator<Object> localIterator = ((Iterable) ((Map) localObject1).entrySet()).iterator();
        while (localIterator.hasNext()) {
            Object localEntry = localIterator.next();
            localObject1 = ((Map.Entry) localEntry).getKey();
            Object localValue = ((Map.Entry) localEntry).getValue();
            // A key that has no value fails this check, so one such attribute makes the whole
            // conversion throw.
            Intrinsics.checkNotNullExpressionValue(localValue, "<get-value>(...)");
            localLinkedHashMap.put(localObject1, new String((byte[]) localValue, Charsets.UTF_8));
        }

        Object localObject2 = paramNsdServiceInfo.getHost();
        Intrinsics.checkNotNullExpressionValue(localObject2, "getHost(...)");
        return new DiscoveredServiceInfo(str1, localObject3, localLinkedHashMap, (InetAddress) localObject2, paramNsdServiceInfo.getPort());
    }
}
