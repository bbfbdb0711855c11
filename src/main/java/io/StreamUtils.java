/*
 * Static helper with no instances that reads a stream to its end into a byte array through Guava's
 * ByteStreams.
 */
package io;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    /** Reads all remaining bytes of the stream; the stream is not closed. */
    public static byte[] readBytes(final InputStream in) throws IOException {
        return ByteStreams.toByteArray(in);
    }
}
