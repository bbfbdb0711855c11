/*
 * Builds pager pages that show overlay images: each page inflates an item layout, picks a drawable
 * for its item and adds itself to the container.
 */
package app.jalvazo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.widget.OverlayPixelatedDraweeView;

import java.util.ArrayList;
import java.util.List;

import model.OverlayImageItem;

public class OverlayImageAdapter extends PagerBaseAdapter<OverlayImageItem> {
    private final LayoutInflater inflater;
    @NonNull
    private List<OverlayImageItem> items;
    private Context context;

    /**
     * The count comes from a private copy of items, while the original list goes to the base class
     * through setItems, which getItem reads.
     */
    public OverlayImageAdapter(@NonNull Context context,
                               @NonNull List<OverlayImageItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>(items);
        this.context =  context;
        setItems(items);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public View createItemView(ViewGroup container, int position) {
        View view = inflater.inflate(
                R.layout.item_overlay_image,
                container,
                false
        );

        final OverlayPixelatedDraweeView image = view.findViewById(R.id.overlayImage);
        // An empty list leaves the image cleared with null URIs instead of looking up an item.
        if (items == null || items.isEmpty()) {
            image.setControllerFromUri(null, null);
        } else {
            final OverlayImageItem item = getItem(position);
            // The primary drawable wins, then a non-null secondary one; with neither, the image is
            // cleared. Example: an item with only a secondary resource shows that resource.
            if(item.hasPrimaryDrawable()) {
                image.setImageDrawable(ContextCompat.getDrawable(context, item.getPrimaryDrawableRes()));
            } else {
                if (item.getSecondaryDrawableRes() != null) {
                    image.setImageDrawable(ContextCompat.getDrawable(context, item.getSecondaryDrawableRes()));
                } else {
                    image.setControllerFromUri(null, null);
                }
            }
        }


        // The view is added to the container here before it is returned, because the inflate call
        // above does not attach it.
        container.addView(view);
        return view;
    }
}
