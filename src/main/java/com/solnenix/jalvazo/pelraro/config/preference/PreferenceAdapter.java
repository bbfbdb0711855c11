/*
 * Flattens a tree of preferences under a root PreferenceGroup2 into the list of visible rows a
 * ListView displays. Each distinct key of class name and layout resource becomes a view type, so
 * the list only recycles views between rows that share a layout; the highlighted row gets one
 * extra type placed after all the others. The adapter listens to every visible preference: a
 * content change only redraws the rows, while a hierarchy change posts one coalesced rebuild of
 * the flattened list. Keys are collected only until the list first asks for view types, which
 * keeps the type count it saw fixed.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.compat.ViewBackgroundCompat;

public class PreferenceAdapter extends BaseAdapter implements  BasePreference.ChangeListener {

    /**
     * Full width with wrapped height, used for the frame that wraps the highlighted row.
     */
    private static ViewGroup.LayoutParams defaultLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Key for a recyclable layout, ordered by class name, then layout resource, then order. The
     * sorted list of these keys gives each key its view-type index.
     */
    private static class SortKey implements Comparable {
        private String className;
        private int order;
        private int layoutRes;

        /*default*/ static void setClassName(final SortKey o, final String className  ) { o.className = className; }
        /*default*/ static void setLayoutRes(final SortKey  o, final int      layoutRes) { o.layoutRes = layoutRes; }
        /*default*/ static void setOrder    (final SortKey  o, final int      order    ) { o.order     = order; }

        @Override public int compareTo(final Object o) { return compareKeys((SortKey) o); }

        /**
         * For example, two keys of the same class with layout resources 5 and 7 compare as -2 and
         * never reach the order field.
         */
        public int compareKeys(final SortKey other) {
            int r = className.compareTo(other.className);
            if (r != 0) {
                return r;
            }
            r = layoutRes - other.layoutRes;
            if (r != 0) {
                return r;
            }
            return order - other.order;
        }
    }

    private PreferenceGroup2 rootGroup;
    /**
     * The flattened visible preferences in display order; each rebuild replaces the list as a
     * whole rather than editing it.
     */
    private List visibleItems;
    /**
     * Sorted, duplicate-free keys; a key's index in this list is the view type returned for rows
     * that match it.
     */
    private ArrayList sortedKeys;
    private Drawable highlightDrawable;
    /**
     * -1 means no row is highlighted; otherwise that position is wrapped in a frame and given the
     * special view type.
     */
    private int highlightPosition = -1;


    public PreferenceAdapter(final PreferenceGroup2 rootGroup) {
        this.rootGroup = rootGroup;
        // The root is registered before the first rebuild, so changes to the top-level children
        // reach this adapter.
        this.rootGroup.setOnPreferenceChangeInternalListener(this);

        visibleItems = new ArrayList();
        sortedKeys = new ArrayList();

        rebuildItems();
    }


    /**
     * A scratch key refilled on every lookup, so getItemViewType and getView do not allocate a key
     * per call.
     */
    private SortKey lastSortKey = new SortKey();

    /**
     * Set once the list has asked for view types; after that no new keys are inserted, so the type
     * count and the indices already handed out stay valid.
     */
    private boolean recycleStarted = false;

    /**
     * Guards rebuildItems against starting again while a rebuild is still running.
     */
    private volatile boolean refreshing = false;
    private final Handler handler = new Handler();
    private final Runnable refreshTask = new Runnable() { @Override public void run() { rebuildItems(); } };

    private void insertKey(final BasePreference p) {
        final SortKey k = createSortKey(p, null);
        // A miss returns -(insertion point) - 1, so ix = -3 inserts at index 2; a key that is
        // already present is not added again.
        final int ix = Collections.binarySearch(sortedKeys, k);
        if (ix < 0) {
            sortedKeys.add(ix * -1 - 1, k);
        }
    }

    private SortKey createSortKey(final BasePreference p, final SortKey o) {
        final SortKey result = o != null ? o : new SortKey();
        SortKey.setClassName(result, p.getClass().getName());
        SortKey.setLayoutRes(result, p.getLayoutResource());
        SortKey.setOrder    (result, p.getLayoutResource());

        return result;
    }

    private void collectVisible(final List d, final PreferenceGroup2 g) {
        for (int i = 0, max = g.getChildCount(); i < max; i++) {
            final BasePreference p = g.getChild(i);

            // Only preferences reporting "visible" are listed. An invisible group hides its whole
            // subtree, because the recursion never enters it.
            if ("visible".equals(p.getVisibility())) {
                d.add(p);

                if (!recycleStarted) {
                    if (p.canRecycleLayout()) {
                        insertKey(p);
                    }
                }

                if (p instanceof PreferenceGroup2) {
                    // Depth-first, pre-order: a group's row comes first, followed by the rows of
                    // its visible descendants.
                    collectVisible(d, (PreferenceGroup2) p);
                }
                // Every visible preference reports back to this adapter, including ones that were
                // added after the root was registered.
                p.setOnPreferenceChangeInternalListener(this);
            }
        }
    }

    private int getSpecialViewType() {
        // The last type index, which is one past any key index; with 3 keys the count is 4 and the
        // special type is 3.
        return getViewTypeCount()-1;
    }

    private void rebuildItems() {
        // A rebuild that starts while another is running returns at once instead of nesting.
        synchronized (this) {
            if (refreshing) {
                return;
            }
            refreshing = true;
        }

        // The new list is filled separately and swapped in, so the adapter never exposes a
        // half-built list.
        final List dummy = new ArrayList(visibleItems.size());
        collectVisible(dummy, rootGroup);
        visibleItems = dummy;
        notifyDataSetChanged();

        synchronized (this) {
            refreshing = false;
            notifyAll();
        }
    }

    /* ************************************************************************************************************************************
     **
     **  Change listener
     **
     ** ********************************************************************************************************************************** */

    @Override public void onChanged(final BasePreference preference)         { notifyDataSetChanged(); }

    @Override public void onHierarchyChanged(final BasePreference preference) {
        // Removing any pending task before posting merges several hierarchy changes in the same
        // message-loop turn into one rebuild.
        handler.removeCallbacks(refreshTask);
        handler.post           (refreshTask);
    }

    /* ************************************************************************************************************************************
     **
     **  Adapter
     **
     ** ********************************************************************************************************************************** */

    @Override public int  getCount() { return visibleItems.size(); }
    /**
     * Positions outside the list give Long.MIN_VALUE instead of throwing.
     */
    @Override public long getItemId(final int position) { return (position >= 0 && position < this.getCount() ? getItem(position).getId() : Long.MIN_VALUE); }

    @Override
    public int getItemViewType(final int position) {
        if (position == highlightPosition) {
            return getSpecialViewType();
        }

        // The first view-type query freezes the key set.
        if (!recycleStarted) {
            recycleStarted = true;
        }

        final BasePreference p = getItem(position);
        if (!p.canRecycleLayout()) {
            // A preference that cannot reuse layouts opts out of recycling for its row.
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        lastSortKey = createSortKey(p, lastSortKey);
        final int ix = Collections.binarySearch(sortedKeys, lastSortKey);
        // A key first seen after the key set froze has no index and is treated as non-recycled.
        if (ix < 0) {
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }
        return ix;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final BasePreference item = getItem(position);
        lastSortKey = createSortKey(item, lastSortKey);

        // The supplied view is dropped when the row's key is not in the sorted list or the row is
        // highlighted, so the preference builds a fresh view.
        final boolean canRecycleLayout = (Collections.binarySearch(sortedKeys, lastSortKey) >= 0) && (getItemViewType(position) != getSpecialViewType());
        if (!canRecycleLayout) {
            convertView = null;
        }

        final View root = item.getView(convertView, parent);
        // The highlighted row is wrapped in a new frame whose background is the highlight
        // drawable.
        if (position == highlightPosition && highlightDrawable != null) {
            final FrameLayout f = new FrameLayout(parent.getContext());
            f.setLayoutParams(defaultLayoutParams);

            ViewBackgroundCompat.setBackground(f, highlightDrawable);
            f.addView(root);
            return f;
        }
        return root;
    }

    /**
     * At least one key type plus the special type, so the count is 2 even before any key exists.
     */
    @Override public int  getViewTypeCount() { if (!recycleStarted) { recycleStarted = true;} return Math.max(1, sortedKeys.size())+1; }

    @Override
    public BasePreference getItem(final int position) {
        if (position < 0 || position >= getCount()) {
            // Out-of-range positions throw, for example "position '5' is not in range [0:3)".
            throw new IndexOutOfBoundsException(String.format(Locale.US, "position '%d' is not in range [0:%d)", position, getCount()));
        }
        return (BasePreference) visibleItems.get(position);
    }


    @Override public boolean hasStableIds         () { return true; }
    /**
     * Out-of-range positions count as enabled; in-range rows follow the preference's isSelectable,
     * which is why areAllItemsEnabled returns false.
     */
    @Override public boolean isEnabled            (final int position) { return (position < 0 || position >= getCount() ? true : getItem(position).isSelectable()); }
    @Override public boolean areAllItemsEnabled   () { return false; }
}
