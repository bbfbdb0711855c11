/*
 * A plain HashMap from Object to Object under its own type; it adds no size limit and no
 * synchronization of its own.
 */
package collection;

import java.util.HashMap;

/**
 * Keeps already-parsed values (mostly {@link android.net.Uri}s) by their key, so that each key is
 * parsed only once.
 */
public class UriCache extends HashMap<Object, Object> {

    public UriCache() {
        super();
    }

    public UriCache(final int initialCapacity) {
        super(initialCapacity);
    }
}
