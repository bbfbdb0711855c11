/*
 * Base list adapter that owns a private ArrayList filled by copying whatever list it is given,
 * with insert, add, remove and replace methods that notify observers after changing it. Subclasses
 * get the context and a LayoutInflater for building their views.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ObjectListAdapter extends BaseAdapter {

    private final Context context;

    private final LayoutInflater inflater;

    private final ArrayList items = new ArrayList();

    public ObjectListAdapter(Context context) {
        this(context, (List) null);
    }

    public ObjectListAdapter(Context context, List list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setItems(list);
    }

    public ObjectListAdapter(Context context, Object[] items) {
        // A null array becomes a null list, which leaves the adapter empty; the elements of a
        // non-null array are copied by setItems.
        this(context, items != null ? Arrays.asList(items) : null);
    }

    public void insert(int pos, Object item) {
        int size = items.size();
        // Positions at or past the end append: pos 9 on 3 items adds at index 3. A negative pos
        // makes ArrayList.add throw.
        if (pos >= size) {
            items.add(item);
        } else {
            items.add(pos, item);
        }
        notifyDataSetChanged();
    }

    public void addAll(List items) {
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    protected final Context getContext() {
        return context;
    }

    public int indexOf(Object item) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            // item must not be null; equality uses item.equals, and the first match wins.
            if (item.equals(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public final List copyItems() {
        return new ArrayList(items);
    }

    protected final LayoutInflater getInflater() {
        return inflater;
    }

    public final List getItems() {
        // Returns the live list, so changes made through it do not call notifyDataSetChanged;
        // copyItems returns a separate snapshot instead.
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void removeAt(int index) {
        items.remove(index);
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void remove(Object object) {
        items.remove(object);
        notifyDataSetChanged();
    }

    public void setItems(List list) {
        // Skips the reset when nothing would change: null on an empty adapter, or a list equal
        // element by element. Otherwise the contents are copied, so later changes to the passed
        // list are not seen.
        if ((list == null && items.isEmpty()) || (list != null && items.equals(list))) {
            return;
        }
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }
}
