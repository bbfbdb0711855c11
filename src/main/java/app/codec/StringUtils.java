/*
 * Converts between strings and bytes by charset name. Null passes through unchanged, and the
 * checked UnsupportedEncodingException becomes an unchecked IllegalStateException. The UTF-8
 * helpers fix the charset name.
 */
package app.codec;

import java.io.UnsupportedEncodingException;

public abstract class StringUtils {

    public static byte[] getBytesUnchecked(final String string, final String charsetName) {
        if (string == null) {
            return null;
        }
        try {
            return string.getBytes(charsetName);
        } catch (final UnsupportedEncodingException e) {
            throw newIllegalStateException(charsetName, e);
        }
    }

    public static byte[] getBytesUtf8(final String string) {
        return getBytesUnchecked(string, "UTF-8");
    }

    private static IllegalStateException newIllegalStateException(final String charsetName, final UnsupportedEncodingException e) {
        // The message is the charset name, a colon and the exception's toString; the exception
        // itself is not attached as the cause.
        return new IllegalStateException(charsetName + ": " + e);
    }

    public static String newStringUnchecked(final byte[] bytes, final String charsetName) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, charsetName);
        } catch (final UnsupportedEncodingException e) {
            throw newIllegalStateException(charsetName, e);
        }
    }

    public static String newStringUtf8(final byte[] bytes) {
        return newStringUnchecked(bytes, "UTF-8");
    }
}
