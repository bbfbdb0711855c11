/*
 * RecyclerView adapter over a list of SettingsItem entries that builds its rows in code instead of
 * inflating layouts. getItemViewType tells rows apart by the ordinal of their item type, and
 * onCreateViewHolder styles a TextView to match. onBindViewHolder sets the text and gives a click
 * listener to ITEM rows only. Clicks go to the single OnItemClickListener, which can be set or
 * replaced at any time because it is read when the click happens.
 */
package app.integration;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import settings.SettingsItem;

/**
 * Recycler adapter for the integration screens. Title rows are plain headings; item rows show
 * their title and report clicks with their position in the list.
 */
public class AppFiguresModelBase extends RecyclerView.Adapter<AppFiguresModelBase.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The caller's list is kept as given, so the adapter must be notified after the list changes.
     */
    private final List<SettingsItem> items;
    private OnItemClickListener onItemClickListener;

    public AppFiguresModelBase(final List<SettingsItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getItemViewType(final int position) {
        return items.get(position).getType().ordinal();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final TextView textView = new TextView(parent.getContext());
        textView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 16dp is converted to pixels for the screen density and truncated, e.g. 32 px at density
        // 2.0.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                parent.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        if (viewType == SettingsItem.ItemType.TITLE.ordinal()) {
            textView.setTextAppearance(android.R.style.TextAppearance_Material_Title);
        } else {
            textView.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
            final TypedValue background = new TypedValue();
            // The theme's selectableItemBackground gives clickable rows the standard touch
            // feedback.
            parent.getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, background, true);
            textView.setBackgroundResource(background.resourceId);
        }
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final SettingsItem item = items.get(position);
        holder.textView.setText(item.getTitle());
        if (item.getType() == SettingsItem.ItemType.ITEM) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The position is read at click time, not at bind time, so a row that has
                    // moved since binding reports where it is now; NO_POSITION means the holder
                    // has no valid position, for example while it is being removed.
                    final int adapterPosition = holder.getAdapterPosition();
                    if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(v, adapterPosition);
                    }
                }
            });
        } else {
            // Holders are recycled, so any listener from an earlier bind is removed; clickable is
            // cleared explicitly because setting a listener made the view clickable.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ViewHolder(final TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}
