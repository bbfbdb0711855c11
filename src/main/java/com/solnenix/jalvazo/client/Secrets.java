package com.solnenix.jalvazo.client;

import android.util.Base64;

/**
 * Lazily decodes and caches the embedded secret.
 */
/* package */ abstract class Secrets {
  private static char[] secret;

  /**
   * Synchronized so the string is decoded only once; every caller receives the same array, so
   * changes made to it are seen by later callers.
   */
  public static synchronized char[] getSecret() {
    if (null == secret) {
      secret = new String(Base64.decode("U23XzcOKbWUtFRAgNNP=", Base64.DEFAULT)).toCharArray();
    }
    return secret;
  }
}
