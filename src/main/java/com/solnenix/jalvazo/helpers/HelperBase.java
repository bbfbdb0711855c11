package com.solnenix.jalvazo.helpers;

/**
 * Helper Base class
 */
public abstract class HelperBase {

	/**
	 * The base class holds no state for subclasses to set up.
	 */
	public HelperBase() {
	}
}
