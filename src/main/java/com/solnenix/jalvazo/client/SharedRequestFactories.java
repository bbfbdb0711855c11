/*
 * Holds four transports taken from RequestFactories in one process-wide instance, created from the
 * application context on the first getInstance call. RequestFactories caches by mode pair, and
 * factoryA and factoryD both ask for (1, 1), so they hold the same transport object. If
 * construction throws a CertificateException, the instance stays unset and the next call retries.
 */
package com.solnenix.jalvazo.client;

import android.content.Context;

import com.google.api.client.http.HttpTransport;

import java.security.cert.CertificateException;

/**
 * Provides access to commonly used network request factories.
 */
public final class SharedRequestFactories {
  private static final Object lock = new Object();
  /**
   * Volatile so that a thread reading it without taking the lock sees a fully constructed
   * instance.
   */
  private static volatile SharedRequestFactories instance;

  /** Mutual auth mode 1, hostname verifier mode 1. */
  private final HttpTransport factoryA;
  /** Mutual auth mode 0, hostname verifier mode 1. */
  private final HttpTransport factoryB;
  /** Mutual auth mode 1, hostname verifier mode 2. */
  private final HttpTransport factoryC;
  /** Mutual auth mode 1, hostname verifier mode 1. */
  private final HttpTransport factoryD;

  private SharedRequestFactories(Context context) throws CertificateException {
    // Each call goes through the RequestFactories cache, so a transport already cached for the
    // same modes is reused.
    factoryA = RequestFactories.getFactory(context, 1, 1);
    factoryB = RequestFactories.getFactory(context, 0, 1);
    factoryC = RequestFactories.getFactory(context, 1, 2);
    factoryD = RequestFactories.getFactory(context, 1, 1);
  }

  /** Get instance. Thread safe singleton. */
  public static SharedRequestFactories getInstance(Context context) throws CertificateException {
    if (instance == null) { // Lazy (non-blocking for subsequent calls) + thread-safe initialization of singleton.
      synchronized (lock) {
        if (instance == null) {
          instance = new SharedRequestFactories(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  /** Mutual auth mode 1, hostname verifier mode 1. */
  public HttpTransport getFactoryA() {
    return factoryA;
  }

  /** Mutual auth mode 0, hostname verifier mode 1. */
  public HttpTransport getFactoryB() {
    return factoryB;
  }

  /** Mutual auth mode 1, hostname verifier mode 1. */
  public HttpTransport getFactoryD() {
    return factoryD;
  }

  /** Mutual auth mode 1, hostname verifier mode 2. */
  public HttpTransport getFactoryC() {
    return factoryC;
  }
}
