/*
 * Starts the Fresco image pipeline at most once. initialize is synchronized and checks
 * hasBeenInitialized first, so repeated or concurrent calls do nothing after the first.
 */
package setup;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * Sets up the image pipeline that drawee views load through, once per process.
 */
public final class Initializer {

    private Initializer() {
    }

    public static synchronized void initialize(Context context) {
        if (!Fresco.hasBeenInitialized()) {
            // The application context is used so the process-wide pipeline does not refer to a
            // short-lived caller such as an activity.
            Context app = context.getApplicationContext();
            // Memory chunks in Java buffers: no native memory pool is needed, on a phone or on the JVM host.
            Fresco.initialize(app, ImagePipelineConfig.newBuilder(app)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        }
    }
}
