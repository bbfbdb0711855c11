/*
 * Pager adapter that shows one screenshot preview page per grid item. It keeps its own copy of the
 * items and builds each page from the item's app, loading the first screenshot through a
 * device-specific URL. Parsed Uris are cached by URL string, so repeated pages reuse them.
 */
package com.solnenix.jalvazo.ui.device.widgets;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.widget.OverlayPixelatedDraweeView;

import java.util.ArrayList;
import java.util.List;

import collection.UriCache;
import app.jalvazo.ui.PagerBaseAdapter;

final class ScreenshotPagerAdapter extends PagerBaseAdapter {

    private final DeviceVO device;
    private final List items;
    private final LayoutInflater inflater;
    /**
     * Parsed Uris keyed by URL string, shared by all pages.
     */
    private final UriCache uriCache = new UriCache(10);

    ScreenshotPagerAdapter(@NonNull Context context, @NonNull DeviceVO device, @NonNull List items) {
        this.device = device;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList(items);

        setItems(items);
    }

    /**
     * Skips all work when the new list equals the stored copy; a null list clears the pages, and
     * otherwise the copy is replaced and handed to the base adapter.
     */
    void updateItems(List items) {
        if (this.items.equals(items)) {
            return;
        }

        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }

        setItems(this.items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public View instantiateItem(@NonNull ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.view_preview_screenshot, container, false);

        OverlayPixelatedDraweeView imageView = view.findViewById(R.id.preview);
        // Items are cast to PelraRoDisplayable and need a non-null app.
        PelraRoDisplayable displayable = (PelraRoDisplayable) getItem(position);
        List<String> screenshots = displayable.app.getScreenshots();
        // No screenshots, or a null list, leaves the preview with a null Uri; otherwise only the
        // first screenshot is shown.
        if (screenshots == null || screenshots.isEmpty()) {
            imageView.setControllerFromUri(null, null);
        } else {
            imageView.setControllerFromUri(getCachedUri(JalvaZo.buildDeviceUrl(device, screenshots.get(0))), null);
        }
        container.addView(view);

        return view;
    }

    /**
     * Parses each distinct URL once and returns the cached Uri afterwards; null URLs map to null.
     */
    private Uri getCachedUri(String url) {
        if (url == null) {
            return null;
        }

        Uri uri = (Uri) uriCache.get(url);
        if (uri == null) {
            uri = Uri.parse(url);
            uriCache.put(url, uri);
        }
        return uri;
    }
}
