/*
 * Adapts Graph page results into list rows showing the page name, its category and a picture. Rows
 * are reused through a tag-held holder, and the picture falls back to a Facebook placeholder.
 */
package com.solnenix.jalvazo.pelraro.config.facebook;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.facebook.GraphPage;
import com.solnenix.jalvazo.client.facebook.GraphPicture;
import com.solnenix.jalvazo.ui.widget.UriCachingAdapter;

/**
 * Row source for the page search list; the items are GraphPage objects.
 */
final class PageListAdapter extends UriCachingAdapter {

    PageListAdapter(Context c) {
        super(c);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageViewHolder h;

        // A new row gets its views looked up once and a drawee hierarchy with the Facebook
        // placeholder; a recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.dialog_page_list_item, parent, /*attachToRoot=*/false);
            h = new PageViewHolder();
            h.icon = (SimpleDraweeView) convertView.findViewById(android.R.id.icon);
            h.title = (TextView) convertView.findViewById(android.R.id.title);
            h.summary = (TextView) convertView.findViewById(android.R.id.summary);

            final Resources r = getContext().getResources();
            final GenericDraweeHierarchy so = new GenericDraweeHierarchyBuilder(r)
                    .setPlaceholderImage(ResourcesCompat.getDrawable(r, R.drawable.ic_facebook, getContext().getTheme()))
                    .build();
            h.icon.setHierarchy(so);

            convertView.setTag(h);
        } else {
            h = (PageViewHolder) convertView.getTag();
        }

        // Each item is cast to GraphPage, so the adapter must only be given pages.
        final GraphPage page = (GraphPage) getItem(position);

        h.title.setText(page.getName());
        h.summary.setText(page.getCategory());

        final GraphPicture pic = page.getPicture();
        final GraphPicture.Data data = pic != null ? pic.getData() : null;

        // Silhouette pictures are skipped, so pages without a real photo show the placeholder.
        if (data != null && !data.isSilhouette()) {
            final String url = data.getUrl();
            if (url != null) {
                h.icon.setImageURI(parseUri(url), null);
                return convertView;
            }
        }

        // Clearing the image matters for recycled rows, which would otherwise keep the previous
        // page's picture.
        h.icon.setImageURI((Uri) null, null);
        return convertView;
    }

    /**
     * Caches one row's views so getView avoids repeated findViewById calls.
     */
    private static final class PageViewHolder {
        SimpleDraweeView icon;
        TextView title;
        TextView summary;
    }
}
