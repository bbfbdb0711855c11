package com.solnenix.jalvazo.client;

import android.content.Context;

import com.google.api.client.http.s_2;

import java.security.cert.CertificateException;

/**
 * Provides access to commonly used network request factories.
 */
public final class SharedRequestFactories {
  private static final Object lock = new Object();
  private static volatile SharedRequestFactories instance;

  /** Mutual auth mode 1, hostname verifier mode 1. */
  private final s_2 factoryA;
  /** Mutual auth mode 0, hostname verifier mode 1. */
  private final s_2 factoryB;
  /** Mutual auth mode 1, hostname verifier mode 2. */
  private final s_2 factoryC;
  /** Mutual auth mode 1, hostname verifier mode 1. */
  private final s_2 factoryD;

  private SharedRequestFactories(Context context) throws CertificateException {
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
  public s_2 getFactoryA() {
    return factoryA;
  }

  /** Mutual auth mode 0, hostname verifier mode 1. */
  public s_2 getFactoryB() {
    return factoryB;
  }

  /** Mutual auth mode 1, hostname verifier mode 1. */
  public s_2 getFactoryD() {
    return factoryD;
  }

  /** Mutual auth mode 1, hostname verifier mode 2. */
  public s_2 getFactoryC() {
    return factoryC;
  }
}
