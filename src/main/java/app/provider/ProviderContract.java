/*
 * Defines the content URIs for accounts, devices and account-device links, with helpers that build
 * a URI from a row id or path segment and read the id back. Each nested class places its paths
 * under the shared root. Devices keeps built URIs in a lazily created UriCache, so repeated
 * segments reuse one instance.
 */
package app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

import collection.UriCache;

public abstract class ProviderContract {

    public static final Uri CONTENT_URI = Uri.parse("content://com.solnenix.jalvazo.provider");

    public static abstract class Accounts implements BaseColumns {

        public static Uri buildUriFromId(long id) {
            // Example: id 5 gives the accounts URI with one more path segment, "5".
            return buildUriForSegment(Long.toString(id));
        }

        /**
         * CONTENT_URI here resolves to Accounts.CONTENT_URI, which shadows the outer root; the
         * field initializer below names ProviderContract.CONTENT_URI to reach the root.
         */
        public static Uri buildUriForSegment(String segment) {
            return CONTENT_URI
                    .buildUpon()
                    .appendPath(segment)
                    .build();
        }

        public static String getIdFromUri(Uri uri) {
            List<String> segments = uri.getPathSegments();
            // Index 1 is the segment after the table name, so the path accounts/5 yields "5". A
            // URI with fewer than two segments makes List.get throw IndexOutOfBoundsException.
            return segments.get(1);
        }

        public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI
                .buildUpon()
                .appendPath("accounts")
                .build();
    }

    public static abstract class Devices implements BaseColumns {

        public static Uri buildUriFromId(long id) {
            return buildUriForSegment(Long.toString(id));
        }

        // Built device URIs, keyed by their last path segment.
        private static UriCache uriCache;

        public static Uri buildUriForSegment(String segment) {
            // Created on first use. A miss builds the URI and stores it, so later calls with the
            // same segment return the stored instance.
            if (uriCache == null) {
                uriCache = new UriCache(1);
            }
            Uri uri = (Uri) uriCache.get(segment);
            if (uri == null) {
                uri = CONTENT_URI
                        .buildUpon()
                        .appendPath(segment)
                        .build();
                uriCache.put(segment, uri);
            }
            return uri;
        }

        public static String getIdFromUri(Uri uri) {
            List<String> segments = uri.getPathSegments();
            return segments.get(1);
        }

        public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI
                .buildUpon()
                .appendPath("devices")
                .build();
    }

    public static abstract class AccountsDevices implements BaseColumns {

        public static Uri buildUriFromId(long id) {
            return buildUriForSegment(Long.toString(id));
        }

        public static Uri buildUriForSegment(String segment) {
            return ACCOUNTS_DEVICES_URI
                    .buildUpon()
                    .appendPath(segment)
                    .build();
        }

        public static String getIdFromUri(Uri uri) {
            List<String> segments = uri.getPathSegments();
            return segments.get(1);
        }

        public static final Uri ACCOUNTS_DEVICES_URI = ProviderContract.CONTENT_URI
                .buildUpon()
                .appendPath("accounts_devices")
                .build();

        /**
         * Builds on ACCOUNTS_DEVICES_URI, so that field must be declared and initialized first.
         */
        public static final Uri WITH_DEVICES_URI = ACCOUNTS_DEVICES_URI
                .buildUpon()
                .appendPath("with_devices")
                .build();
    }
}
