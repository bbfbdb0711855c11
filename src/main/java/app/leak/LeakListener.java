/*
 * Callback receiving a leaked shared reference together with a captured stack trace.
 */
package app.leak;

import com.facebook.common.references.SharedReference;

public interface LeakListener {
    void onLeakDetected(SharedReference ref, Throwable stacktrace);

    boolean isEnabled();
}
