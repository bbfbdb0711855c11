package setup;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Sets up the image pipeline that drawee views load through, once per process.
 */
public final class Initializer {

    private Initializer() {
    }

    public static synchronized void initialize(Context context) {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(context.getApplicationContext());
        }
    }
}
