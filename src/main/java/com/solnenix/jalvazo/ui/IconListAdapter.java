/*
 * Adapts a list of IconItem objects to rows that each show a title and an icon. getView delegates
 * to bindView, which inflates item_icon_list only when there is no view to recycle and otherwise
 * reuses the ViewHolder stored in the view's tag. Active items get their normal icon with no
 * filter. Inactive items get their inactive drawable when one is set, and otherwise the normal
 * icon with a zero-saturation color filter. Because rows are recycled, each branch sets the color
 * filter explicitly.
 */
package com.solnenix.jalvazo.ui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.widget.OverlayPixelatedDraweeView;
import com.solnenix.jalvazo.ui.widget.RevealImageView;

import gridview.ItemListAdapter;
import models.IconItem;

import java.util.List;

public class IconListAdapter extends ItemListAdapter {
  private static final class ViewHolder {
    TextView title;
    OverlayPixelatedDraweeView icon;
    RevealImageView reveal;
  }

  private Context context;
  private final LayoutInflater inflater;
  /**
   * A raw List whose elements are cast to IconItem in bindView, so any other element type fails
   * with a ClassCastException there.
   */
  private List items;

  public IconListAdapter(Context context, int resource, List items) {
    super(context, resource);
    this.inflater = LayoutInflater.from(context);
    this.context = context;
    this.items = items;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return bindView(position, convertView, parent);
  }

  /**
   * There is a single row type, which is why any convertView passed in can be assumed to carry a
   * ViewHolder from item_icon_list.
   */
  @Override
  public int getViewTypeCount() {
    return 1;
  }

  public View bindView(int position, View view, ViewGroup parent) {
    final ViewHolder holder;
    // When the view is recycled, the lookups are skipped and the holder cached in its tag is
    // reused.
    if (view == null) {
      view = inflater.inflate(R.layout.item_icon_list, parent, false);
      holder = new ViewHolder();
      holder.icon = view.findViewById(android.R.id.icon);
      holder.reveal = view.findViewById(R.id.icon_reveal);
      holder.title = view.findViewById(android.R.id.title);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }
    IconItem appIcon = (IconItem) items.get(position);
    holder.title.setText(appIcon.getTitle());
    // Reads the same element again as appIcon, so both expressions refer to the same item.
    if (!((IconItem) items.get(position)).isActive()) {
      if (appIcon.getInactiveIconRes() != null) {
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, appIcon.getInactiveIconRes()));
        // Clears any grayscale filter left on this recycled view by an inactive item that it
        // showed earlier.
        holder.icon.setColorFilter(null);
      } else {
        // No dedicated inactive icon: show the regular one in grayscale
        holder.icon.setImageDrawable(
            ContextCompat.getDrawable(context, appIcon.getIconRes()));
        final ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 drops every color to its luminance, which renders the icon in grayscale.
        colorMatrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        holder.icon.setColorFilter(filter);
      }
    } else {
      holder.icon.setImageDrawable(ContextCompat.getDrawable(context, appIcon.getIconRes()));
      // Also resets the filter here, because a recycled row may have carried the grayscale filter
      // from an earlier item.
      holder.icon.setColorFilter(null);
    }
    return view;
  }
}
