/*
 * Holds either a success value or an error; the value constructor rejects null, so a non-null
 * value marks success.
 */
package com.solnenix.jalvazo.client;

/** Result contains either a value or an error. */
public class Result {
  public final Object value;
  public final Exception error;

  public Result(Object value) {
    if (null == value) throw new IllegalArgumentException("The result must not be null.");

    this.value = value;
    this.error = null;
  }

  public Result(Exception error) {
    this.value = null;
    this.error = error;
  }
}
