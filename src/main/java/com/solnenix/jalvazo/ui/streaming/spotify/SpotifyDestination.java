/*
 * Models the two places the screen can send the user: an app, given by a URI schema and package
 * name, or a connect page, given by a URL. Both are value types with field-based equals, hashCode
 * and toString. SpotifyActivity branches on the subtype to choose how to launch.
 */
package com.solnenix.jalvazo.ui.streaming.spotify;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class SpotifyDestination {
    public static final class SpotifyApp extends SpotifyDestination {
        private final String schema;
        private final String packageName;

        public SpotifyApp(String schema, String packageName) {
            // Passing null selects the public marker constructor, which delegates to the private
            // no-argument one.
            super(null);
            this.schema = schema;
            this.packageName = packageName;
        }

        @Override
        public boolean equals(Object other) {
            if(this == other) {
                return true;
            }
            if(!(other instanceof SpotifyApp)) {
                return false;
            }
            // Intrinsics.areEqual treats two null fields as equal, so fields are compared by value
            // with no null check.
            if(!Intrinsics.areEqual(this.schema, ((SpotifyApp)other).schema)) {
                return false;
            }
            return Intrinsics.areEqual(this.packageName, ((SpotifyApp)other).packageName) ? true : false;
        }

        public final String getPackage() {
            return this.packageName;
        }

        public final String getSchema() {
            return this.schema;
        }

        @Override
        public int hashCode() {
            // Combines as package hash plus 31 times schema hash, with int overflow wrapping; for
            // example, a schema hash of 1 and a package hash of 2 give 33.
            return this.packageName.hashCode() + this.schema.hashCode() * 0x1F;
        }

        @Override
        public String toString() {
            // The package name is labelled "package" here, matching the getPackage accessor.
            return "SpotifyApp(schema=" + this.schema + ", package=" + this.packageName + ")";
        }
    }

    public static final class SpotifyConnectPage extends SpotifyDestination {
        private final String url;

        public SpotifyConnectPage(String url) {
            super(null);
            this.url = url;
        }

        @Override
        public boolean equals(Object other) {
            if(this == other) {
                return true;
            }
            // Equality depends only on the URL.
            return other instanceof SpotifyConnectPage ? Intrinsics.areEqual(this.url, ((SpotifyConnectPage)other).url) : false;
        }

        public final String getUrl() {
            return this.url;
        }

        @Override
        public int hashCode() {
            return this.url.hashCode();
        }

        @Override
        public String toString() {
            return "SpotifyConnectPage(url=" + this.url + ")";
        }
    }

    private SpotifyDestination() {
    }

    /**
     * The marker argument is ignored; it only gives nested subclasses a reachable constructor.
     */
    public SpotifyDestination(DefaultConstructorMarker marker) {
        this();
    }
}
