/*
 * Fail-fast checks that return their argument, so they can be used inline, as in this.x =
 * checkNotNull(x). requireNonNull is another name for checkNotNull.
 */
package util;

/**
 * Argument and null checks that fail fast.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /** Returns the reference, or throws {@link NullPointerException} when it is null. */
    public static <T> T checkNotNull(final T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /** Same as {@link #checkNotNull(Object)}. */
    public static <T> T requireNonNull(final T reference) {
        return checkNotNull(reference);
    }

    /** Throws {@link IllegalArgumentException} with the given message when the expression is false. */
    public static void checkArgument(final boolean expression, final Object errorMessage) {
        if (!expression) {
            // String.valueOf turns a null errorMessage into the text null instead of failing.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}
