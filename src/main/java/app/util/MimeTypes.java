/*
 * Static helper that detects an image's MIME type from its bytes.
 */
package app.util;

import android.graphics.BitmapFactory;

public abstract class MimeTypes {

    /**
     * Detects the image MIME type (e.g. "image/png") from the encoded bytes by decoding only the
     * image header. Returns null when the bytes are not a decodable image.
     */
    public static String getMimeType(final byte[] imageBytes) {
        if (imageBytes == null || imageBytes.length == 0) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decoder reads only the header, allocates no pixels and
        // returns null, so the result is read from outMimeType.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        return options.outMimeType;
    }
}
