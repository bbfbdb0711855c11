/*
 * Delegates to Guava's Strings.repeat, which rejects a negative count with
 * IllegalArgumentException and a null piece with NullPointerException.
 */
package text;

import com.google.common.base.Strings;

/**
 * Builds a string made of one piece repeated, e.g. masking a password as asterisks.
 */
public final class StringRepeater {

    private StringRepeater() {
    }

    /** {@code repeat("*", 3)} gives {@code "***"}; a count of 0 gives an empty string. */
    public static String repeat(final String piece, final int count) {
        return Strings.repeat(piece, count);
    }
}
