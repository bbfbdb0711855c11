/*
 * Immutable settings for a disk cache, built through Builder. The Builder starts from fixed
 * defaults and exposes only setMaxCacheSize, so every other field is its default or a fallback.
 * The constructor validates its input, installs a lazy supplier over the application cache
 * directory when no base directory supplier is given, and swaps a null listener, logger or trim
 * registry for the matching no-op singleton, so callers of the getters need not null-check them.
 */
package app.diskcache;

import com.facebook.cache.common.CacheErrorLogger;
import com.facebook.cache.common.CacheEventListener;
import com.facebook.cache.common.NoOpCacheErrorLogger;
import com.facebook.cache.common.NoOpCacheEventListener;

import util.Preconditions;
import com.facebook.common.internal.Supplier;

import com.facebook.common.disk.DiskTrimmableRegistry;
import com.facebook.common.disk.NoOpDiskTrimmableRegistry;

import android.content.Context;

import java.io.File;

public class DiskCacheConfig {
    private final int version;
    private final String baseDirectoryName;
    private final Supplier<File> baseDirectoryPathSupplier;
    private final long maxCacheSize;
    private final long maxCacheSizeOnLowDiskSpace;
    private final long maxCacheSizeOnVeryLowDiskSpace;
    private final CacheEventListener cacheEventListener;
    private final CacheErrorLogger cacheErrorLogger;
    private final DiskTrimmableRegistry cacheTrimStrategy;
    private final com.facebook.cache.disk.EntryEvictionComparatorSupplier diskStorageFactory;
    private final boolean externalStorage;

    /**
     * Kept so the fallback directory supplier can read it later.
     */
    private final Context context;

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }


    public static final class Builder {
        /**
         * Fixed at 1; no builder setter changes it.
         */
        private int version = 1;
        private String baseDirectoryName = "image_cache";
        /**
         * Equals 40 × 1024 × 1024; the low and very-low disk space limits below are 10 × 1024 ×
         * 1024 and 2 × 1024 × 1024.
         */
        private long maxCacheSize = 41943040L;
        private long maxCacheSizeOnLowDiskSpace = 10485760L;
        private long maxCacheSizeOnVeryLowDiskSpace = 2097152L;
        /**
         * Default comparator supplier; no builder setter replaces it.
         */
        private com.facebook.cache.disk.EntryEvictionComparatorSupplier diskStorageFactory = new com.facebook.cache.disk.DefaultEntryEvictionComparatorSupplier();
        private CacheEventListener cacheEventListener;
        private CacheErrorLogger cacheErrorLogger;
        private DiskTrimmableRegistry cacheTrimStrategy;
        private boolean externalStorage;
        private Supplier<File> baseDirectoryPathSupplier;

        private final Context context;

        /**
         * Private; newBuilder is the public way to get a Builder.
         */
        private Builder(Context context) {
            this.context = context;
        }

        public Builder setMaxCacheSize(final long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        /**
         * May be called repeatedly; each call yields a separate config from the builder's current
         * values.
         */
        public DiskCacheConfig build() {
            return new DiskCacheConfig(this);
        }
    }

    protected DiskCacheConfig(Builder builder) {
        this.context = builder.context;
        this.version = builder.version;
        // The Builder has no setter for the supplier, so in practice this check demands a non-null
        // context.
        Preconditions.checkArgument(builder.baseDirectoryPathSupplier != null || this.context != null, "Either a non-null context or a base directory path or supplier must be provided.");

        // fall back to the application cache directory
        if (builder.baseDirectoryPathSupplier == null && this.context != null) {
            // Written back into the builder, so a second build from the same builder reuses this
            // supplier. The directory is looked up on each get call, not here.
            builder.baseDirectoryPathSupplier = new Supplier<File>() {
                @Override
                public File get() {
                    Preconditions.checkNotNull(context);
                    return context.getApplicationContext().getCacheDir();
                }
            };
        }

        this.baseDirectoryName = Preconditions.checkNotNull(builder.baseDirectoryName);
        // Non-null here whenever the argument check passed, because the fallback was just
        // installed.
        baseDirectoryPathSupplier = Preconditions.checkNotNull(builder.baseDirectoryPathSupplier);
        maxCacheSize = builder.maxCacheSize;
        maxCacheSizeOnLowDiskSpace = builder.maxCacheSizeOnLowDiskSpace;
        maxCacheSizeOnVeryLowDiskSpace = builder.maxCacheSizeOnVeryLowDiskSpace;
        diskStorageFactory = Preconditions.checkNotNull(builder.diskStorageFactory);
        cacheEventListener = builder.cacheEventListener == null ? NoOpCacheEventListener.getInstance() : builder.cacheEventListener;
        cacheErrorLogger = builder.cacheErrorLogger == null ? NoOpCacheErrorLogger.getInstance() : builder.cacheErrorLogger;
        cacheTrimStrategy = builder.cacheTrimStrategy == null ? NoOpDiskTrimmableRegistry.getInstance() : builder.cacheTrimStrategy;
        externalStorage = builder.externalStorage;
    }

    public String getBaseDirectoryName() {
        return baseDirectoryName;
    }

    public Supplier<File> getBaseDirectoryPathSupplier() {
        // For the fallback supplier, each get call asks the context again.
        return baseDirectoryPathSupplier;
    }

    public CacheEventListener getCacheEventListener() {
        return cacheEventListener;
    }

    public CacheErrorLogger getCacheErrorLogger() {
        return cacheErrorLogger;
    }


    public long getMaxCacheSize() {
        return maxCacheSize;
    }

    public DiskTrimmableRegistry getCacheTrimStrategy() {
        return cacheTrimStrategy;
    }

    public com.facebook.cache.disk.EntryEvictionComparatorSupplier getDiskStorageFactory() {
        return diskStorageFactory;
    }

    public boolean isExternal() {
        return externalStorage;
    }

    public long getMaxCacheSizeOnLowDiskSpace() {
        return maxCacheSizeOnLowDiskSpace;
    }

    public long getMaxCacheSizeOnVeryLowDiskSpace() {
        return maxCacheSizeOnVeryLowDiskSpace;
    }

    public int getVersion() {
        return version;
    }

}
