/*
 * Wraps Guava's Closer behind a private constructor, so instances come only from create().
 * Register each stream as it is opened inside try-with-resources; close() then closes every
 * registered stream, even when closing an earlier one throws.
 */
package streams;

import com.google.common.io.Closer;

import java.io.Closeable;
import java.io.IOException;

/**
 * Collects {@link Closeable}s and closes them all, last registered first, on {@link #close()}.
 */
public final class ResourceCloser implements Closeable {

    private final Closer closer = Closer.create();

    private ResourceCloser() {
    }

    public static ResourceCloser create() {
        return new ResourceCloser();
    }

    /** Registers the closeable and returns it. */
    public <C extends Closeable> C register(final C closeable) {
        return closer.register(closeable);
    }

    @Override
    public void close() throws IOException {
        closer.close();
    }
}
