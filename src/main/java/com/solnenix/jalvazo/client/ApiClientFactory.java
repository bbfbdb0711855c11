/*
 * Wraps the three shared transports from SharedRequestFactories (B, C and D) into request
 * factories that all apply the same connect timeout and JSON parser, and exposes them through one
 * process-wide instance. The first getInstance call builds everything from that caller's
 * application context, and later calls return the same object whatever context they pass. If
 * building the transports throws a CertificateException, the instance stays unset, so the next
 * call tries again.
 */
package com.solnenix.jalvazo.client;

import android.content.Context;

import java.security.cert.CertificateException;

/**
 * Singleton holding request factories configured with the default timeout and JSON parser.
 */
public final class ApiClientFactory {
  /** JSON factory. */
  public static final com.google.api.client.json.JsonFactory jsonFactory = new com.google.api.client.json.gson.GsonFactory();

  private static ApiClientFactory instance; // Lazy loaded singleton.

  /**
   * Built on transport B, which uses mutual auth mode 0, so no custom socket factory or hostname
   * verifier is installed.
   */
  private final com.google.api.client.http.HttpRequestFactory defaultRequestFactory;
  /**
   * Built on transport C (mutual auth mode 1, hostname verifier mode 2).
   */
  private final com.google.api.client.http.HttpRequestFactory plainRequestFactory;
  /**
   * Built on transport D (mutual auth mode 1, hostname verifier mode 1); this factory adds no
   * OAuth signing of its own.
   */
  private final com.google.api.client.http.HttpRequestFactory authorizedRequestFactory;

  private static final Object lock = new Object();

  private ApiClientFactory(Context context) throws CertificateException {
    defaultRequestFactory = SharedRequestFactories
        .getInstance(context)
        .getFactoryB()
        .createRequestFactory(new com.google.api.client.http.HttpRequestInitializer() {
          // Runs for every request this factory creates, so callers cannot skip the timeout or
          // parser; only the connect timeout is set, and the read timeout stays at the library
          // default.
          @Override public void initialize(com.google.api.client.http.HttpRequest request) {
            request.setConnectTimeout(RequestTimeout.DEFAULT.timeout);
            request.setParser(new com.google.api.client.json.JsonObjectParser(jsonFactory));
          }
        });
    plainRequestFactory = SharedRequestFactories
        .getInstance(context)
        .getFactoryC()
        .createRequestFactory(new com.google.api.client.http.HttpRequestInitializer() {
          @Override public void initialize(com.google.api.client.http.HttpRequest request) {
            request.setConnectTimeout(RequestTimeout.DEFAULT.timeout);
            request.setParser(new com.google.api.client.json.JsonObjectParser(jsonFactory));
          }
        });
    authorizedRequestFactory = SharedRequestFactories
        .getInstance(context)
        .getFactoryD()
        .createRequestFactory(new com.google.api.client.http.HttpRequestInitializer() {
          @Override public void initialize(com.google.api.client.http.HttpRequest request) {
            request.setConnectTimeout(RequestTimeout.DEFAULT.timeout);
            request.setParser(new com.google.api.client.json.JsonObjectParser(jsonFactory));
          }
        });
  }

  public static ApiClientFactory getInstance(Context context) throws CertificateException {
    if (instance == null) { // Lazy initialization with double-checked locking.
      synchronized (lock) {
        if (instance == null) {
          // Storing the application context rather than the caller's context keeps the singleton
          // from holding on to a short-lived context.
          instance = new ApiClientFactory(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  public com.google.api.client.http.HttpRequestFactory getDefaultRequestFactory() {
    return defaultRequestFactory;
  }

  public com.google.api.client.http.HttpRequestFactory getPlainRequestFactory() {
    return plainRequestFactory;
  }

  public com.google.api.client.http.HttpRequestFactory getAuthorizedRequestFactory() {
    return authorizedRequestFactory;
  }
}
