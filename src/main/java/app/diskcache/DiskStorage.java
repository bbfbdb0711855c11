package app.diskcache;

import app.binary.BinaryResource;
import app.cache.CacheKey;
import app.cache.WriterCallback;
import app.disktrim.DiskTrimmable;

import java.io.IOException;

/**
 * Key-addressed binary storage. insert writes through the callback and may throw IOException.
 */
public interface DiskStorage extends DiskTrimmable {

	boolean contains (CacheKey key);
	void remove (CacheKey key);
	BinaryResource insert (CacheKey key, WriterCallback callback) throws IOException;
	BinaryResource getResource (CacheKey key);

}
