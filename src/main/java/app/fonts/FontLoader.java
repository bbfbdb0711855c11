/*
 * Static cache that maps asset paths to Typefaces. fromResource and load both end in fromAsset,
 * which creates a typeface on the first request for a path and returns that same object
 * afterwards.
 */
package app.fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets. Each asset is read once and then kept, because
 * Typeface.createFromAsset builds a new object on every call.
 */
public final class FontLoader {

    /**
     * Guarded by its own monitor because HashMap is not thread-safe; entries are never removed, so
     * every loaded font stays for the life of the process.
     */
    private static final Map<String, Typeface> cache = new HashMap<>();

    private FontLoader() {
    }

    /** The typeface at the given asset path. */
    public static Typeface fromAsset(final Context context, final String path) {
        synchronized (cache) {
            Typeface typeface = cache.get(path);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), path);
                // The entry is stored only after creation succeeds, so a failed load leaves no
                // entry and is tried again on the next call.
                cache.put(path, typeface);
            }
            return typeface;
        }
    }

    /** The typeface whose asset path is held by the given string resource. */
    public static Typeface fromResource(final Context context, final int resId) {
        return fromAsset(context, context.getString(resId));
    }

    /** The typeface named by its asset path. */
    public static Typeface load(final Context context, final String name) {
        return fromAsset(context, name);
    }
}
