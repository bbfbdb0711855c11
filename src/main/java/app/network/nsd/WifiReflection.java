/*
 * Starts a Wi-Fi connection by calling a WifiManager connect method found through reflection. Each
 * static entry point delegates to one shared ReflectionImpl. That class scans WifiManager's
 * declared methods for one named connect whose first parameter is a WifiConfiguration or an int.
 * It invokes the first match with the argument and null.
 */
package app.network.nsd;

import util.Logger;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public abstract class WifiReflection {

    private interface ReflectionApi {

        boolean connectNetworkId(WifiManager manager, int networkId);

        boolean connectConfiguration(WifiManager manager, WifiConfiguration configuration);
    }

    private static final class ReflectionImpl implements ReflectionApi {

        ReflectionImpl() {
            super();
        }

        @Override
        public boolean connectConfiguration(WifiManager manager, WifiConfiguration configuration) {
            // Picks the first declared connect method whose first parameter is WifiConfiguration;
            // the order depends on getDeclaredMethods.
            for (Method method : WifiManager.class.getDeclaredMethods()) {
                if ("connect".equals(method.getName())) {
                    final Class<?>[] pt = method.getParameterTypes();
                    if (0 != pt.length) {
                        if (WifiConfiguration.class.equals(pt[0])) {
                            try {
                                method.setAccessible(true);
                                // Called with exactly two arguments, the configuration and null. A
                                // failure, including an argument-count mismatch, is logged and not
                                // rethrown.
                                method.invoke(manager, configuration, null);
                            } catch (Exception exception) {
                                try {
                                    Logger.error("WifiManagerReflectJBMR2", exception);
                                } catch (Throwable throwable) {
                                    Logger.error("WifiManagerReflectJBMR2", throwable);
                                }
                            }
                            // True means a matching method was found and invoked, whether or not
                            // the call threw; WifiConnector then only arms its timeout.
                            return true;
                        }
                    }
                }
            }
            // No matching method, so WifiConnector falls back to the addNetwork and enableNetwork
            // path.
            return false;
        }

        @Override
        public boolean connectNetworkId(WifiManager manager, int networkId) {
            for (Method method : WifiManager.class.getDeclaredMethods()) {
                if ("connect".equals(method.getName())) {
                    final Class<?>[] pt = method.getParameterTypes();
                    if (0 != pt.length) {
                        // Same scan as connectConfiguration, matching a primitive int first
                        // parameter for a saved network id.
                        if (int.class.equals(pt[0])) {
                            try {
                                method.setAccessible(true);
                                method.invoke(manager, networkId, null);
                            } catch (Exception exception) {
                                try {
                                    Logger.error("WifiManagerReflectJBMR2", exception);
                                } catch (Throwable throwable) {
                                    Logger.error("WifiManagerReflectJBMR2", throwable);
                                }
                            }
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    private static final ReflectionApi impl = new ReflectionImpl();

    public static boolean connectNetworkId(WifiManager manager, int networkId) {
        return impl.connectNetworkId(manager, networkId);
    }

    public static boolean connectConfiguration(WifiManager manager, WifiConfiguration configuration) {
        return impl.connectConfiguration(manager, configuration);
    }
}
