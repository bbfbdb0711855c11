/*
 * Encodes and decodes Base64 through the platform class with fixed flags, so callers choose only
 * the alphabet.
 */
package codec;

import android.util.Base64;

/**
 * Base64 on one line, without line breaks.
 */
public final class Base64Util {

    private Base64Util() {
    }

    /** Encodes the bytes; {@code urlSafe} uses '-' and '_' instead of '+' and '/'. */
    public static String encode(final byte[] data, final boolean urlSafe) {
        // Every 3 input bytes become 4 characters, padding included; for example 4 bytes encode to
        // 8 characters.
        return Base64.encodeToString(data, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
    }

    /** Decodes standard Base64; invalid input throws IllegalArgumentException. */
    public static byte[] decode(final String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }
}
