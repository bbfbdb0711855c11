/*
 * A single fail-fast null check that behaves like Checks.notNull: the reference is returned
 * unchanged, or a NullPointerException without a message is thrown.
 */
package util;

/**
 * Null checks that fail fast.
 */
public final class NullChecks {

    private NullChecks() {
    }

    /** Returns the reference, or throws {@link NullPointerException} when it is null. */
    public static <T> T requireNonNull(final T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
