/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

public abstract class AuthBase {}
