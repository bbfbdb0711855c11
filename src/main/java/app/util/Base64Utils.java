/*
 * Converts strings to and from Base64 text, using UTF-8 both for the string bytes and for the
 * Base64 characters, with NO_WRAP so no line breaks are inserted or expected.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.Charset;

public abstract class Base64Utils {

    public static String decodeBase64(final String encodedValue) {
        final Charset charset = Charset.forName("UTF-8");
        return new String(Base64.decode(encodedValue.getBytes(charset), Base64.NO_WRAP), charset);
    }

    public static String encodeBase64(final String value) {
        final Charset charset = Charset.forName("UTF-8");
        return new String(Base64.encode(value.getBytes(charset), Base64.NO_WRAP), charset);
    }

    /**
     * A null value passes through as null instead of failing in getBytes.
     */
    public static String encodeBase64OrNull(final String value) {
        return value == null ? null : encodeBase64(value);
    }
}
