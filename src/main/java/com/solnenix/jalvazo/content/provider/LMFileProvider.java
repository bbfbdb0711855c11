/*
 * Serves files that sit directly in the app's internal files directory, naming each one by the
 * last segment of the request URI. getFile resolves that segment and rejects any path that
 * canonicalizes outside the directory; openFile, delete, getType and query all go through it.
 * openFile converts the text mode into ParcelFileDescriptor flags, getType guesses a MIME type
 * from the file extension, and query reports the name and size in a one-row cursor. Inserts and
 * updates are refused.
 */
package com.solnenix.jalvazo.content.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps no state of its own. onCreate does nothing, and each request fetches the context again.
 */
public final class LMFileProvider extends ContentProvider {
    //===============================================================================================
    // Constants
    //===============================================================================================

    /** Default projection to return. */
    private static final String[] DEFAULT_PROJECTION = new String[]{
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
    };

    //===============================================================================================
    // Static Methods
    //===============================================================================================

    /**
     * Copies the supplied {@link Object} array, optionally resizing it using
     * the requested length.
     *
     * @param original  Original array.
     * @param newLength New length of array.
     * @return New array.
     */
    private static Object[] copyObjects(final Object[] original, final int newLength) {
        // newLength must not exceed original.length, or System.arraycopy throws
        // IndexOutOfBoundsException. query only ever passes a count no larger than the array.
        final Object[] result = new Object[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }

    /**
     * Copies the supplied {@link String} array, optionally resizing it using
     * the requested length.
     *
     * @param original  Original array.
     * @param newLength New length of array.
     * @return New array.
     */
    private static String[] copyStrings(final String[] original, final int newLength) {
        // Same length rule as copyObjects. Slots beyond newLength are dropped.
        final String[] result = new String[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }

    /**
     * Builds Uri for requested file name.
     *
     * @param filename File name.
     * @return Uri.
     */
    public static Uri buildFileUri(final String filename) {
        // The filename is appended as given. getFile later reads back only the last path segment,
        // so a name containing a slash resolves to its final part.
        return Uri.parse("content://com.solnenix.jalvazo.provider.file/".concat(filename));
    }

    //===============================================================================================
    // Static Methods
    //===============================================================================================

    /**
     * Parses a file mode string.
     *
     * @param modeString Mode string.
     * @return ModeFlags.
     */
    private static int parseModeFlags(final String modeString) {
        // r reads only. w and wt write and truncate, wa appends, rw reads and writes without
        // truncating, and rwt also truncates. Every write mode creates the file if it is absent.
        if ("r".equals(modeString)) {
            return ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(modeString) || "wt".equals(modeString)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY |
                    ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(modeString)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY |
                    ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(modeString)) {
            return ParcelFileDescriptor.MODE_READ_WRITE |
                    ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(modeString)) {
            return ParcelFileDescriptor.MODE_READ_WRITE |
                    ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_TRUNCATE;
        }
        // Any other string ends here, including null, since each equals test fails for null.
        throw new IllegalArgumentException("Invalid mode: " + modeString);
    }

    //===============================================================================================
    // Methods
    //===============================================================================================

    /**
     * Gets file from requested URI.
     *
     * @param uri URI.
     * @return File.
     */
    private File getFile(final Uri uri) {
        final Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("No Context attached");
        }
        // Only the final segment is used, so a URI ending in docs/a.txt names a.txt in the files
        // directory.
        final String filename = uri.getLastPathSegment();
        final File baseDir = context.getFilesDir();
        final File file = new File(baseDir, filename);
        try {
            // Canonical paths resolve .. and symbolic links, so a decoded segment such as ../other
            // canonicalizes outside the base and is rejected. Adding the separator also rejects
            // the base directory itself and sibling names that merely share its prefix, such as
            // files2.
            final String basePath = baseDir.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            if (!filePath.startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Invalid file uri: " + uri);
            }
        } catch (final IOException ioException) {
            // A path that cannot be canonicalized is rejected the same way, with the cause
            // attached.
            throw new IllegalArgumentException("Invalid file uri: " + uri, ioException);
        }
        return file;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // Selection is ignored. The result is 1 when the file was removed and 0 otherwise,
        // including when the file did not exist.
        return getFile(uri).delete() ? 1 : 0;
    }

    @Override
    public String getType(final Uri uri) {
        final File file = getFile(uri);
        final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        final String DEFAULT_MIME_TYPE = "application/octet-stream";

        // For example, report.pdf gives the extension pdf for lookup. A name with no dot, or an
        // extension MimeTypeMap does not know, falls back to the generic binary type.
        final int dotPos = file.getName().lastIndexOf('.');
        if (dotPos >= 0) {
            final String extension = file.getName().substring(dotPos + 1);
            final String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }

        // No custom mime type, use default mime type
        return DEFAULT_MIME_TYPE;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues contentValues) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String modeStr)
            throws FileNotFoundException {
        final File file = getFile(uri);
        // An unsupported mode throws IllegalArgumentException before the file is touched.
        // ParcelFileDescriptor.open throws FileNotFoundException when the file cannot be opened
        // with these flags.
        final int modeFlags = parseModeFlags(modeStr);
        return ParcelFileDescriptor.open(file, modeFlags);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final File file = getFile(uri);

        // A null projection yields both the display name and the size.
        final String[] cols = projection != null ? projection : DEFAULT_PROJECTION;
        String[] resCols = new String[cols.length];
        Object[] resValues = new Object[cols.length];
        int i = 0;

        // Unknown column names are skipped, and i counts only the recognized ones. A projection of
        // display name, a custom column and size gives i = 2, and both arrays are trimmed to two
        // entries below.
        for (final String col : cols) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                resCols[i] = OpenableColumns.DISPLAY_NAME;
                resValues[i++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                resCols[i] = OpenableColumns.SIZE;
                // The size is the byte length from File.length, which is 0 for a file that does
                // not exist.
                resValues[i++] = file.length();
            }
        }

        resCols = copyStrings(resCols, i);
        resValues = copyObjects(resValues, i);

        // Exactly one row is returned, even when the file is missing. selection and sortOrder are
        // ignored.
        final MatrixCursor cursor = new MatrixCursor(resCols, 1);
        cursor.addRow(resValues);
        return cursor;
    }

    @Override
    public int update(final Uri uri, final ContentValues contentValues, final String selection,
            final String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
