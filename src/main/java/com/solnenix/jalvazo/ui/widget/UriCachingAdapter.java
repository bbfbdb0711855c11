/*
 * Abstract ObjectListAdapter that lets subclasses turn strings into Uri objects through parseUri,
 * parsing each distinct string once and returning the cached Uri afterward.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class UriCachingAdapter extends ObjectListAdapter {

    /**
     * Keyed by the string; entries are never removed, so the map keeps one Uri for each distinct
     * string for as long as the adapter lives.
     */
    private final Map uriCache = new HashMap();

    public UriCachingAdapter(Context context, List list) {
        super(context, list);
    }

    public UriCachingAdapter(Context context) {
        super(context, (List) null);
    }

    protected final Uri parseUri(String text) {
        if (text == null) {
            return null;
        }
        Uri uri = (Uri) uriCache.get(text);
        if (uri == null) {
            uri = Uri.parse(text);
            uriCache.put(text, uri);
        }
        return uri;
    }
}
