/*
 * Process-wide singleton that passes eviction of a uri's cached image on to the Fresco image
 * pipeline.
 */
package images;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;

public final class ImageCache {

    /**
     * Created eagerly when the class loads. The private constructor keeps it the only instance.
     */
    private static final ImageCache INSTANCE = new ImageCache();

    private ImageCache() {
    }

    public static ImageCache getInstance() {
        return INSTANCE;
    }

    /**
     * Drops the image for the uri from the memory and disk caches, so the next load fetches it
     * again.
     */
    public void evict(final Uri uri) {
        Fresco.getImagePipeline().evictFromCache(uri);
    }
}
