/*
 * Thin wrapper over Guava's CharStreams.toString, which reads the reader to its end; an
 * IOException reaches the caller unchanged.
 */
package streams;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.Reader;

public final class CharStreamUtils {

    private CharStreamUtils() {
    }

    /** Reads all characters from the reader into a string; the reader is not closed. */
    public static String readAll(final Reader reader) throws IOException {
        return CharStreams.toString(reader);
    }
}
