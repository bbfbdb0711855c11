package com.solnenix.jalvazo.client;

import android.content.Context;

import com.google.api.client.http.s_2;

import app.network.nsd.UrlConnector;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;

/**
 * Utility class that builds and caches request factories.
 */
public abstract class RequestFactories {
  private static final n.i_2 factoryCache = new n.i_2();

  private static s_2 buildFactory(final Context context, int mutualAuthMode, int hostnameVerifierMode, final UrlConnector connector) throws CertificateException {
    a3.e_2.a_2 builder = new a3.e_2.a_2();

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
          result = (HttpURLConnection) url.openConnection();
        }
        result.setRequestProperty("Connection", "close");
        return result;
      }
    });
    return builder.a();
  }

  /**
   * Gets cached request factory.
   * This method is lazy loaded.
   * @param context Application context
   * @param mutualAuthMode Mutual auth mode
   * @param hostnameVerifierMode Hostname verifier mode
   * @return Request factory instance
   */
  public static s_2 getFactory(Context context, int mutualAuthMode, int hostnameVerifierMode) throws CertificateException {
    CacheKey key = new CacheKey(mutualAuthMode, hostnameVerifierMode);
    s_2 result = (s_2) factoryCache.get(key);
    if (result == null) {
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
      int result = first;
      result = 31 * result + second;
      return result;
    }
  }
}
