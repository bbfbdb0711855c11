/*
 * Keeps the items of a grid in a list and gives each item an integer id from a running counter,
 * stored in an identity map. Because the id is looked up by the object itself, getItemId keeps
 * returning the same id after reorderItems moves the item. add, addAll and setItems register ids
 * before the items enter the list, then notify observers. reorderItems moves one item by taking it
 * out and putting it back in. Subclasses still have to supply getView, which BaseAdapter leaves
 * abstract.
 */
package gridview;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Adapter for an {@link grid.EditableGridView}: holds the items, gives each a stable id that
 * survives reordering, and moves items when the grid reorders them by drag.
 */
public abstract class ItemListAdapter extends BaseAdapter {

    private final Context context;
    private final int columnCount;
    private final List items = new ArrayList();
    /**
     * Keys are compared by reference. Two equal but distinct objects get separate ids. Adding the
     * same object twice keeps one entry, whose id the later put overwrites, so both positions then
     * report the newer id.
     */
    private final IdentityHashMap idMap = new IdentityHashMap();
    /**
     * This counter is never reset, not even by setItems, so an id is never handed out twice.
     */
    private int nextStableId;

    protected ItemListAdapter(Context context, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
    }

    public Context getContext() {
        return context;
    }

    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Items are keyed by identity, so an id stays with its item wherever it moves.
     */
    @Override
    public long getItemId(int position) {
        // A position outside the list gives INVALID_ID instead of throwing.
        if (position < 0 || position >= items.size()) {
            return INVALID_ID;
        }
        Integer id = (Integer) idMap.get(items.get(position));
        // An item whose id was dropped through removeStableId reports INVALID_ID.
        return id == null ? INVALID_ID : id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public List getItems() {
        return items;
    }

    /**
     * Replaces all items through {@link #addAll(List)}, so subclass additions apply.
     */
    public void setItems(List newItems) {
        items.clear();
        // Only the map is cleared, so the items added next get fresh ids and never collide with
        // earlier ones.
        idMap.clear();
        addAll(newItems);
    }

    public void add(Object item) {
        addStableId(item);
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List newItems) {
        for (Object item : newItems) {
            addStableId(item);
        }
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Whether the item at position may be dragged or have another item dropped on its place.
     */
    public boolean canReorder(int position) {
        return true;
    }

    public void reorderItems(int from, int to) {
        // A no-op move or an out-of-range index returns without notifying observers.
        if (from == to || from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
            return;
        }
        // The item is removed first and then inserted at to, so it ends up exactly at index to.
        // For example, with [A, B, C] and from 0, to 2, removing gives [B, C] and inserting gives
        // [B, C, A]. Ids follow the objects.
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }

    protected void addStableId(Object item) {
        // The post-increment gives the first registered item id 0.
        idMap.put(item, nextStableId++);
    }

    protected void removeStableId(Object item) {
        idMap.remove(item);
    }

    private static final long INVALID_ID = -1;
}
