/*
 * Cache event objects reused through a static free list of at most five, to avoid allocating one
 * per event. obtain pops the head or creates a new event, the chained setters fill it, and recycle
 * resets it and pushes it back. Pool fields are touched only under poolLock.
 */
package app.diskcache;

import app.cache.CacheErrorLogger;
import app.cache.CacheEvent;
import app.cache.CacheKey;

import java.io.IOException;

public class PooledCacheEvent implements CacheEvent {

	private static PooledCacheEvent poolHead;            // synchronized on poolLock
	private static int              poolSize;            // synchronized on poolLock
	private static final Object             poolLock = new Object ();

	private PooledCacheEvent nextInPool;

	private CacheErrorLogger.CacheErrorCategory category;
	private CacheKey       cacheKey;
	private String      resourceId;

	private IOException exception;

	private long itemSize;
	private long cacheSize;
	private long cacheLimit;

	public static PooledCacheEvent obtain () {
		synchronized (poolLock) {
			if (poolHead != null) {
				final PooledCacheEvent result = poolHead;
				poolHead = poolHead.nextInPool;
				// Detaches the event so it does not keep the rest of the pool reachable.
				result.nextInPool = null;
				poolSize--;

				return result;
			}
		}
		return new PooledCacheEvent ();
	}

	private void reset () {
		cacheKey = null;
		resourceId = null;
		itemSize = 0;
		cacheSize = 0;
		cacheLimit = 0;
		exception = null;
		category = null;
	}

	public void recycle () {
		synchronized (poolLock) {
			// With five already pooled, the event is left for garbage collection without a reset.
			// Call recycle once per obtain and stop using the event afterwards, since a later
			// obtain may hand it to another caller.
			if (poolSize < 5) {
				reset ();
				poolSize++;

				if (poolHead != null) {
					nextInPool = poolHead;
				}
				poolHead = this;
			}
		}
	}

	private PooledCacheEvent () {
	}

	public PooledCacheEvent setCacheKey (CacheKey cacheKey) {
		this.cacheKey = cacheKey;
		return this;
	}

	public PooledCacheEvent setCacheSize (long cacheSize) {
		this.cacheSize = cacheSize;
		return this;
	}

	public PooledCacheEvent setCacheLimit (long cacheLimit) {
		this.cacheLimit = cacheLimit;
		return this;
	}

	public PooledCacheEvent setCategory (CacheErrorLogger.CacheErrorCategory category) {
		this.category = category;
		return this;
	}

	public PooledCacheEvent setException (IOException exception) {
		this.exception = exception;
		return this;
	}

	public PooledCacheEvent setItemSize (long itemSize) {
		this.itemSize = itemSize;
		return this;
	}

	public PooledCacheEvent setResourceId (String resourceId) {
		this.resourceId = resourceId;
		return this;
	}
}
