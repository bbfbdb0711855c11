/*
 * Single-method interface whose get returns an EntryEvictionComparator.
 */
package app.diskcache;

public interface DiskStorageSupplier {
	com.facebook.cache.disk.EntryEvictionComparator get ();
}
