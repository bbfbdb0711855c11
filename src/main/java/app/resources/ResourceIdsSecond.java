/*
 * Holder for a single static final int constant, inlined into callers.
 */
package app.resources;

public abstract class ResourceIdsSecond {
	public static final int resourceId = 0x7F070072;
}
