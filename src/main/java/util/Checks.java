/*
 * Two names for the same fail-fast null check: requireNonNull simply calls notNull, so both throw
 * a NullPointerException without a message.
 */
package util;

/**
 * Null checks that fail fast.
 */
public final class Checks {

    private Checks() {
    }

    /** Returns the reference, or throws {@link NullPointerException} when it is null. */
    public static <T> T notNull(final T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /** Same as {@link #notNull(Object)}. */
    public static <T> T requireNonNull(final T reference) {
        return notNull(reference);
    }
}
