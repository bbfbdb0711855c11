/*
 * Starts a fetch of the encoded image bytes for a uri from the Fresco pipeline and hands the data
 * source to the caller's subscriber. Nothing here keeps a reference to the data source.
 */
package image;

import android.net.Uri;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

public abstract class ImageFetcher {

    /**
     * Fetches the encoded (undecoded) image bytes for the uri through the image pipeline. The
     * subscriber is called on the UI thread; it owns the data source and the result it takes.
     */
    public static void fetch(final Uri uri, final DataSubscriber<CloseableReference<PooledByteBuffer>> subscriber) {
        final DataSource<CloseableReference<PooledByteBuffer>> dataSource =
                Fresco.getImagePipeline().fetchEncodedImage(ImageRequest.fromUri(uri), null);
        // The UI-thread immediate executor runs callbacks directly when the result arrives on the
        // main thread and posts them there otherwise, so the subscriber may touch views.
        dataSource.subscribe(subscriber, UiThreadImmediateExecutorService.getInstance());
    }
}
