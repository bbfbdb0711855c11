/*
 * Hostname check for TLS connections. The platform default verifier decides first. Only when it
 * rejects the host is the app's Devices table queried for a row whose device_host equals the host.
 * One instance serves the whole process and holds the application context.
 */
package com.solnenix.jalvazo.client;

import android.content.Context;
import android.database.Cursor;

import app.provider.ProviderContract;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts a host the default verifier accepts, and any host stored as a device host.
 */
final class AllowedHostnameVerifier implements HostnameVerifier {

    private static AllowedHostnameVerifier instance;

    private final Context context;

    private AllowedHostnameVerifier(final Context context) {
        // The application context is kept because the singleton outlives whichever activity first
        // asks for it.
        this.context = context.getApplicationContext();
    }

    static synchronized AllowedHostnameVerifier getInstance(final Context context) {
        if (instance == null) {
            instance = new AllowedHostnameVerifier(context);
        }
        return instance;
    }

    @Override
    public boolean verify(final String host, final SSLSession session) {
        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
            return true;
        }
        // The query runs on the calling thread during the handshake. The host is bound as a
        // selection argument and compared with = as given.
        final Cursor cursor = context.getContentResolver().query(ProviderContract.Devices.CONTENT_URI,
                new String[]{"device_host"}, "device_host = ?", new String[]{host}, null);
        // A null cursor means the provider gave no answer, and the host is then rejected.
        if (cursor == null) {
            return false;
        }
        try {
            // Any matching row accepts the host; the row's contents are not read.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
