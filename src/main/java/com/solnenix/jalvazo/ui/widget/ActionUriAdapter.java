/*
 * Abstract list adapter base that gives subclasses parseUri, which turns a string into a Uri once
 * and returns that same parsed Uri for every later call with an equal string; a null string gives
 * null.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ActionUriAdapter extends ListAdapterBase {

    private final Map uriCache = new HashMap();

    public ActionUriAdapter(Context context, List list) {
        super(context, list);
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
