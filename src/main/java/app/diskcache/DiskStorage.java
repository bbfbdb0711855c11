/*
 * Contract for key-addressed disk storage of binary resources that can also be trimmed; insert
 * writes through the given callback and may throw IOException.
 */
package app.diskcache;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.WriterCallback;
import com.facebook.common.disk.DiskTrimmable;

import java.io.IOException;

public interface DiskStorage extends DiskTrimmable {

	boolean contains (CacheKey key);
	void remove (CacheKey key);
	BinaryResource insert (CacheKey key, WriterCallback callback) throws IOException;
	BinaryResource getResource (CacheKey key);

}
