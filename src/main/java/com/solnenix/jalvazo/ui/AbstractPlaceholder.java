/*
 * Declares an empty abstract class that has no members and no behavior.
 */
package com.solnenix.jalvazo.ui;

public abstract class AbstractPlaceholder {}
