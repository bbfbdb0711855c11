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
    public static final c3.c_2 jsonFactory = new d3.a_2();
    private static final n.i_2 factoryCache = new n.i_2();

    private static com.google.api.client.http.n_2 buildSignedFactory(final Context context, int mutualAuthMode, int hostnameVerifierMode, final UrlConnector connector) throws CertificateException {
        final a3.e_2.a_2 builder = new a3.e_2.a_2();

        if (mutualAuthMode == 2 || mutualAuthMode == 1) {
            builder.e(SslContextFactory.getSocketFactory2(context.getAssets(), mutualAuthMode));
            if (hostnameVerifierMode == 2) {
                builder.c(AllowedHostnameVerifier.getInstance(context));
            } else {
                builder.c(TrustAllHostnameVerifier.getInstance());
            }
        }

        builder.b(new a3.a_2() {
            @Override
            public HttpURLConnection a(URL url) throws IOException {
                HttpURLConnection result;
                if (connector != null) {
                    result = (HttpURLConnection)connector.openConnection(url);
                } else {
                    result = (HttpURLConnection)url.openConnection();
                }
                result.setRequestProperty("Connection", "close");
                return result;
            }
        });

        return builder.a().d(new com.google.api.client.http.o_2() {
            @Override public void c(com.google.api.client.http.m_2 request) {
                request.p(RequestTimeout.DEFAULT.timeout);
                request.v(new c3.e_2(jsonFactory));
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
    public static com.google.api.client.http.n_2 getSignedFactory(Context context, UrlConnector connector) throws CertificateException {
        com.google.api.client.http.n_2 result = (com.google.api.client.http.n_2) factoryCache.get(connector);
        if (result == null) {
            result = buildSignedFactory(context, 2, 1, connector);
            factoryCache.put(connector, result);
            return result;
        }
        return result;
    }
}
