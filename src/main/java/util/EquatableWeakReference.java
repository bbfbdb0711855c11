/*
 * Keys hash sets or maps by the referent while holding it only weakly. The hash is taken once, at
 * construction, and stays the same after the referent is cleared, so the reference can still be
 * found and removed.
 */
package util;

import java.lang.ref.WeakReference;

/**
 * A weak reference whose equals and hashCode compare the referent, so that two references to the
 * same object are equal. A cleared reference is equal only to itself.
 */
public class EquatableWeakReference<T> extends WeakReference<T> {

    private final int hashCode;

    public EquatableWeakReference(final T referent) {
        super(referent);
        hashCode = referent == null ? 0 : referent.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EquatableWeakReference)) {
            return false;
        }
        final Object referent = get();
        // Compares referents by identity (==), not by their equals method.
        return referent != null && referent == ((EquatableWeakReference<?>) o).get();
    }

    @Override
    public int hashCode() {
        return hashCode;
    }
}
