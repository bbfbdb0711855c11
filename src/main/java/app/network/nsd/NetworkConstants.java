/*
 * Exposes NetworkCapabilities transport and capability constants as static fields filled once
 * during class initialization. The values are read through a private ConstantValues instance, so
 * the fields are not compile-time constants and are not copied into calling classes.
 */
package app.network.nsd;

import android.annotation.SuppressLint;
import android.net.NetworkCapabilities;

public abstract class NetworkConstants {

    private interface ConstantSource {

        int getCellular();
        int getBluetooth();
        int getWifi();
        int getEthernet();
        int getVpn();
        int getInternet();
    }

    /**
     * The lint suppression covers constants that may be newer than the minimum API level.
     */
    @SuppressLint("InlinedApi")
    private static final class ConstantValues implements ConstantSource {

        @Override
        public int getCellular() {
            return NetworkCapabilities.TRANSPORT_CELLULAR;
        }

        @Override
        public int getBluetooth() {
            return NetworkCapabilities.TRANSPORT_BLUETOOTH;
        }

        @Override
        public int getWifi() {
            return NetworkCapabilities.TRANSPORT_WIFI;
        }

        @Override
        public int getEthernet() {
            return NetworkCapabilities.TRANSPORT_ETHERNET;
        }

        @Override
        public int getVpn() {
            return NetworkCapabilities.TRANSPORT_VPN;
        }

        @Override
        public int getInternet() {
            return NetworkCapabilities.NET_CAPABILITY_INTERNET;
        }
    }

    public static final int cellular;
    public static final int bluetooth;
    public static final int wifi;
    public static final int ethernet;
    public static final int vpn;
    public static final int internet;

    static {
        // Runs once when the class is first used. Each field copies one NetworkCapabilities value
        // through its getter.
        ConstantSource source = new ConstantValues();
        cellular = source.getCellular();
        bluetooth = source.getBluetooth();
        wifi = source.getWifi();
        ethernet = source.getEthernet();
        vpn = source.getVpn();
        internet = source.getInternet();
    }
}
