/*
 * Opens URL connections either through the default route or bound to one specific Network, chosen
 * by which constructor is used. openConnection delegates to the ConnectionStrategy held in
 * strategy. Equality and hash codes come from that strategy, so connectors bound to the same
 * Network compare equal.
 */
package app.network.nsd;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public final class UrlConnector {

    interface ConnectionStrategy {

        URLConnection openConnection(URL url) throws IOException;

        Network getNetwork();
    }

    private static final class DefaultStrategy implements ConnectionStrategy {

        DefaultStrategy() {
        }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }

        @Override
        public Network getNetwork() {
            // The default route has no bound Network, so this returns null.
            return null;
        }
    }

    private static final class NetworkStrategy implements ConnectionStrategy {

        private final Network network;

        NetworkStrategy(Network network) {
            super();
            this.network = network;
        }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            return network.openConnection(url);
        }

        @Override
        public Network getNetwork() {
            return network;
        }

        /**
         * Two network strategies are equal when they wrap equal Network objects. DefaultStrategy
         * keeps identity equality, so two default connectors are equal only if they share one
         * strategy instance.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NetworkStrategy) {
                NetworkStrategy other = (NetworkStrategy)obj;
                return network.equals(other.network);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return network.hashCode();
        }
    }

    final ConnectionStrategy strategy;

    UrlConnector() {
        super();
        strategy = new DefaultStrategy();
    }

    UrlConnector(Network network) {
        super();
        strategy = new NetworkStrategy(network);
    }

    public URLConnection openConnection(URL url) throws IOException {
        return strategy.openConnection(url);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (null == obj)
            return false;
        // Requires the exact class, not a subclass, before comparing strategies.
        if (UrlConnector.class != obj.getClass())
            return false;
        final UrlConnector other = (UrlConnector) obj;
        return strategy.equals(other.strategy);
    }

    @Override
    public int hashCode() {
        return strategy.hashCode();
    }
}
