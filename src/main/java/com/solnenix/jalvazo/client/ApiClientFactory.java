package com.solnenix.jalvazo.client;

import android.content.Context;

import java.security.cert.CertificateException;

/**
 * Singleton holding request factories configured with the default timeout and JSON parser.
 */
public final class ApiClientFactory {
  /** JSON factory. */
  public static final c3.c_2 jsonFactory = new d3.a_2();

  private static ApiClientFactory instance; // Lazy loaded singleton.

  private final com.google.api.client.http.n_2 defaultRequestFactory;
  private final com.google.api.client.http.n_2 plainRequestFactory;
  private final com.google.api.client.http.n_2 authorizedRequestFactory;

  private static final Object lock = new Object();

  private ApiClientFactory(Context context) throws CertificateException {
    defaultRequestFactory = SharedRequestFactories
        .getInstance(context)
        .getFactoryB()
        .d(new com.google.api.client.http.o_2() {
          @Override public void c(com.google.api.client.http.m_2 request) {
            request.p(RequestTimeout.DEFAULT.timeout);
            request.v(new c3.e_2(jsonFactory));
          }
        });
    plainRequestFactory = SharedRequestFactories
        .getInstance(context)
        .getFactoryC()
        .d(new com.google.api.client.http.o_2() {
          @Override public void c(com.google.api.client.http.m_2 request) {
            request.p(RequestTimeout.DEFAULT.timeout);
            request.v(new c3.e_2(jsonFactory));
          }
        });
    authorizedRequestFactory = SharedRequestFactories
        .getInstance(context)
        .getFactoryD()
        .d(new com.google.api.client.http.o_2() {
          @Override public void c(com.google.api.client.http.m_2 request) {
            request.p(RequestTimeout.DEFAULT.timeout);
            request.v(new c3.e_2(jsonFactory));
          }
        });
  }

  public static ApiClientFactory getInstance(Context context) throws CertificateException {
    if (instance == null) { // Lazy initialization with double-checked locking.
      synchronized (lock) {
        if (instance == null) {
          instance = new ApiClientFactory(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  public com.google.api.client.http.n_2 getDefaultRequestFactory() {
    return defaultRequestFactory;
  }

  public com.google.api.client.http.n_2 getPlainRequestFactory() {
    return plainRequestFactory;
  }

  public com.google.api.client.http.n_2 getAuthorizedRequestFactory() {
    return authorizedRequestFactory;
  }
}
