/*
 * Tells whether an address is site-local, or has first byte 100 and second signed byte at least
 * 64.
 */
package app.network.nsd;

import java.net.InetAddress;

public abstract class AddressUtils {
    public static boolean isPrivateAddress(InetAddress address) {
        byte[] bytes = address.getAddress();
        return (address.isSiteLocalAddress()
                || bytes[0] == 100
                && bytes[1] >= 64
                && bytes[2] <= 127);
    }
}
