/*
 * Leak listener that reports itself disabled and discards reports; onLeakDetected only applies
 * Kotlin's null check, throwing on a null reference.
 */
package app.leak;

import kotlin.jvm.internal.Intrinsics;

import com.facebook.common.references.SharedReference;

public final class NoOpLeakListener implements LeakListener {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void onLeakDetected(final SharedReference reference, final Throwable stacktrace) {
        Intrinsics.checkNotNullParameter(reference, "reference");
    }
}
