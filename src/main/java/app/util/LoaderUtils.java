package app.util;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

public abstract class LoaderUtils {

    /**
     * A null manager is ignored. Nothing is destroyed unless a loader with this id exists.
     */
    public static void destroyLoaderIfExists(final LoaderManager loaderManager, final int loaderId) {
        if (loaderManager != null && (Loader) loaderManager.getLoader(loaderId) != null) {
            loaderManager.destroyLoader(loaderId);
        }
    }

    public static void initLoader(
            final LoaderManager loaderManager,
            final int loaderId,
            final LoaderManager.LoaderCallbacks callback) {
        // An existing loader with this id is restarted and its data dropped, not reused.
        restartOrInitLoader(loaderManager, loaderId, null, callback);
    }

    /**
     * Calls {@link LoaderManager#restartLoader(int, android.os.Bundle, android.app.LoaderManager.LoaderCallbacks)} or
     * {@link LoaderManager#initLoader(int, android.os.Bundle, android.app.LoaderManager.LoaderCallbacks)}
     * depending on whether a {@link Loader} with the same id already exists.
     *
     * @param loaderManager LoaderManager
     * @param loaderId      loader Id
     * @param args          arguments
     * @param callback      callback
     */
    public static void restartOrInitLoader(final LoaderManager loaderManager, final int loaderId, final Bundle args, final LoaderManager.LoaderCallbacks callback) {

        if (loaderManager != null) {
            // LoaderManager.initLoader would keep an existing loader and ignore the new args;
            // restarting makes the new args take effect.
            if ((Loader) loaderManager.getLoader(loaderId) != null) {
                // Restart the existing loader
                loaderManager.restartLoader(loaderId, args, callback);
            } else {
                loaderManager.initLoader(loaderId, args, callback);
            }
        }
    }
}
