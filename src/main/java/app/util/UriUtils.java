/*
 * Compares two URIs by scheme, host and path, and reduces an absolute URL string to its path plus
 * its query.
 */
package app.util;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class UriUtils {

    private static boolean pathsEqual(Uri uri1, Uri uri2) {
        String path1 = uri1.getPath();
        String path2 = uri2.getPath();
        // An empty path and "/" count as the same root, so a bare host and the same host followed
        // by a slash compare equal.
        if ("".equals(path1) || "/".equals(path1)) {
            return "".equals(path2) || "/".equals(path2);
        }
        return TextUtils.equals(path1, path2);
    }

    @Nullable
    public static String toPathAndQuery(String uri) {
        try {
            URL url = new URL(uri);
            if (url.getProtocol() != null || url.getHost() != null) {
                String pathAndQuery = url.getPath();
                // An empty query adds no "?".
                if (url.getQuery() != null && !url.getQuery().isEmpty()) pathAndQuery += "?" + url.getQuery();
                return pathAndQuery;
            }
            return url.toExternalForm();
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    public static boolean isSameUri (Uri uri1, Uri uri2) {
        // Two null URIs compare as not equal, as does a null URI against a non-null one, and query
        // and fragment are never compared.
        if (uri1 == null && uri2 == null) return false;
        if (uri1 == null || uri2 == null) return false;
        return TextUtils.equals(uri1.getScheme(), uri2.getScheme())
            && TextUtils.equals(uri1.getHost(), uri2.getHost())
            && pathsEqual(uri1, uri2);
    }
}
