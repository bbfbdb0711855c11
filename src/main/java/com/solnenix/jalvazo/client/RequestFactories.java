/*
 * Builds HttpURLConnection-based transports whose TLS setup depends on a mutual auth mode and a
 * hostname verifier mode, and caches one transport per pair of modes for the whole process. For
 * mutual auth modes 1 and 2 it installs a socket factory from SslContextFactory, built from the
 * app assets, and picks a hostname verifier by the second mode; any other value leaves the
 * transport's default TLS settings. Every connection it opens asks the server to close it after
 * the response.
 */
package com.solnenix.jalvazo.client;

import android.content.Context;

import com.google.api.client.http.HttpTransport;

import app.network.nsd.UrlConnector;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;

/**
 * Utility class that builds and caches request factories.
 */
public abstract class RequestFactories {
  /**
   * Maps CacheKey to HttpTransport; entries are never removed.
   */
  private static final androidx.collection.SimpleArrayMap factoryCache = new androidx.collection.SimpleArrayMap();

  private static HttpTransport buildFactory(final Context context, int mutualAuthMode, int hostnameVerifierMode, final UrlConnector connector) throws CertificateException {
    com.google.api.client.http.javanet.NetHttpTransport.Builder builder = new com.google.api.client.http.javanet.NetHttpTransport.Builder();

    // With mutual auth mode 0 the hostname verifier mode has no effect, so (0, 1) and (0, 2) build
    // transports with the same setup but cache them separately.
    if (mutualAuthMode == 2 || mutualAuthMode == 1) {
      builder.setSslSocketFactory(SslContextFactory.getSocketFactory2(context.getAssets(), mutualAuthMode));
      if (hostnameVerifierMode == 2) {
        builder.setHostnameVerifier(AllowedHostnameVerifier.getInstance(context));
      } else {
        builder.setHostnameVerifier(TrustAllHostnameVerifier.getInstance());
      }
    }

    builder.setConnectionFactory(new com.google.api.client.http.javanet.ConnectionFactory() {
      @Override
      public HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection result;
        // When a connector is given, it decides how the connection is opened; its result is cast,
        // so it must be an HttpURLConnection.
        if (connector != null) {
          result = (HttpURLConnection)connector.openConnection(url);
        } else {
          result = (HttpURLConnection) url.openConnection();
        }
        // Sent on every request, asking the server not to keep the connection open for reuse.
        result.setRequestProperty("Connection", "close");
        return result;
      }
    });
    return builder.build();
  }

  /**
   * Gets cached request factory.
   * This method is lazy loaded.
   * @param context Application context
   * @param mutualAuthMode Mutual auth mode
   * @param hostnameVerifierMode Hostname verifier mode
   * @return Request factory instance
   */
  public static HttpTransport getFactory(Context context, int mutualAuthMode, int hostnameVerifierMode) throws CertificateException {
    CacheKey key = new CacheKey(mutualAuthMode, hostnameVerifierMode);
    HttpTransport result = (HttpTransport) factoryCache.get(key);
    if (result == null) {
      // This class always passes a null connector, so connections open through URL.openConnection;
      // if the build throws CertificateException, nothing is cached and the next call retries.
      result = buildFactory(context, mutualAuthMode, hostnameVerifierMode, null);
      factoryCache.put(key, result);
      return result;
    }
    return result;
  }

  private static final class CacheKey {
    private final int first;
    private final int second;

    CacheKey(int mutualAuthClass, int hostnameVerifierClass) {
      first = mutualAuthClass;
      second = hostnameVerifierClass;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }

      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      CacheKey cacheKey = (CacheKey) o;

      if (first != cacheKey.first) {
        return false;
      }

      return second == cacheKey.second;

    }

    @Override
    public int hashCode() {
      // For modes (1, 2) this gives 31 * 1 + 2 = 33; equal mode pairs always produce equal hashes,
      // as the cache lookup requires.
      int result = first;
      result = 31 * result + second;
      return result;
    }
  }
}
