/*
 * Builds request factories whose transports use mutual auth mode 2 and hostname verifier mode 1,
 * open connections through a given UrlConnector, and apply the default connect timeout and a JSON
 * parser to every request. Results are cached per connector, so repeated calls with the same
 * connector reuse one factory. The transport setup matches RequestFactories, but this class
 * returns a request factory rather than a transport and keys its cache on the connector.
 */
package com.solnenix.jalvazo.client;

import android.content.Context;

import app.network.nsd.UrlConnector;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;

/**
 * Utility class that builds and caches request factories.
 */
public abstract class SignedRequestFactories {
    /** JSON factory. */
    public static final com.google.api.client.json.JsonFactory jsonFactory = new com.google.api.client.json.gson.GsonFactory();
    /**
     * Keyed by UrlConnector, so lookups rely on that type's equals and hashCode; entries are never
     * removed.
     */
    private static final androidx.collection.SimpleArrayMap factoryCache = new androidx.collection.SimpleArrayMap();

    private static com.google.api.client.http.HttpRequestFactory buildSignedFactory(final Context context, int mutualAuthMode, int hostnameVerifierMode, final UrlConnector connector) throws CertificateException {
        final com.google.api.client.http.javanet.NetHttpTransport.Builder builder = new com.google.api.client.http.javanet.NetHttpTransport.Builder();

        // Always true here, because the only caller passes mode 2, so the socket factory is always
        // installed.
        if (mutualAuthMode == 2 || mutualAuthMode == 1) {
            builder.setSslSocketFactory(SslContextFactory.getSocketFactory2(context.getAssets(), mutualAuthMode));
            if (hostnameVerifierMode == 2) {
                builder.setHostnameVerifier(AllowedHostnameVerifier.getInstance(context));
            } else {
                // Reached for hostname verifier mode 1, which getSignedFactory always passes.
                builder.setHostnameVerifier(TrustAllHostnameVerifier.getInstance());
            }
        }

        builder.setConnectionFactory(new com.google.api.client.http.javanet.ConnectionFactory() {
            @Override
            public HttpURLConnection openConnection(URL url) throws IOException {
                HttpURLConnection result;
                if (connector != null) {
                    // The connector decides how the connection is opened; its result is cast to
                    // HttpURLConnection.
                    result = (HttpURLConnection)connector.openConnection(url);
                } else {
                    result = (HttpURLConnection)url.openConnection();
                }
                // Asks the server to close each connection after the response, so no connection is
                // kept open between requests.
                result.setRequestProperty("Connection", "close");
                return result;
            }
        });

        return builder.build().createRequestFactory(new com.google.api.client.http.HttpRequestInitializer() {
            @Override public void initialize(com.google.api.client.http.HttpRequest request) {
                // The same per-request setup as in ApiClientFactory, applied to every request from
                // this factory.
                request.setConnectTimeout(RequestTimeout.DEFAULT.timeout);
                request.setParser(new com.google.api.client.json.JsonObjectParser(jsonFactory));
            }
        });
    }

    /**
     * Gets a request factory for the given connector.
     * Factory is lazy loaded and cached.
     * @param context Application context
     * @param connector Connection factory
     * @return Request factory instance
     */
    public static com.google.api.client.http.HttpRequestFactory getSignedFactory(Context context, UrlConnector connector) throws CertificateException {
        com.google.api.client.http.HttpRequestFactory result = (com.google.api.client.http.HttpRequestFactory) factoryCache.get(connector);
        if (result == null) {
            // The modes are fixed here and only the connector varies; a CertificateException
            // leaves nothing cached, so the next call retries.
            result = buildSignedFactory(context, 2, 1, connector);
            factoryCache.put(connector, result);
            return result;
        }
        return result;
    }
}
