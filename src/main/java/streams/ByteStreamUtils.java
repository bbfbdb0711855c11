/*
 * Thin wrapper over Guava's ByteStreams.copy that returns the number of bytes copied; an
 * IOException from either stream reaches the caller.
 */
package streams;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ByteStreamUtils {

    private ByteStreamUtils() {
    }

    /** Copies all bytes from the input to the output; neither stream is closed. */
    public static long copy(final InputStream from, final OutputStream to) throws IOException {
        return ByteStreams.copy(from, to);
    }
}
