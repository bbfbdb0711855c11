/*
 * Base RecyclerView adapter that keeps its own copy of an item list and hands subclasses the
 * context and a layout inflater. setItems replaces the copy and refreshes every row only when the
 * contents differ. replaceItem swaps one element found by equals and refreshes only that row. Both
 * item id and view type are the row position.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class ListAdapterBase<Item> extends RecyclerView.Adapter {

    private final Context context;

    private final LayoutInflater inflater;

    /**
     * setItems copies into this list, but getItems returns the list itself, not a copy.
     */
    private final List<Item> items = new ArrayList<>();

    public ListAdapterBase(final Context context,
                           final List<Item> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setItems(items);
    }

    protected final Context getContext() {
        return context;
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    public int indexOfItem(final Object item) {
        final int size = items.size();
        for (int i = 0; i < size; i++) {
            // Linear scan using the argument's equals, returning the first match; a null item
            // throws NullPointerException.
            if (item.equals(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public final List<Item> getItems() {
        return items;
    }

    protected final LayoutInflater getInflater() {
        return inflater;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void setItems(final List<Item> items) {

        // Null counts as empty: a null list on an empty adapter, or a list equal element by
        // element to the current one, returns without notifying.
        if ((items == null && this.items.isEmpty())
                || (items != null && this.items.equals(items))) {
            // Skip if no value changes occured
            return;
        }

        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces item in adapter items list
     *
     * @param item item to replace with
     * @return true if item was replaced, false otherwise
     */
    public boolean replaceItem(final Item item) {
        final int index = indexOfItem(item);
        if(index == -1) {
            return false;
        }

        // The new item replaces the first element equal to it, so it must be equal by equals to
        // the one it replaces.
        items.set(index, item);
        notifyItemChanged(index);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so no two rows share a type.
        return position;
    }
}
