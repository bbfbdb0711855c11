/*
 * Extends GridView so header and footer views can sit above and below the adapter's items, each on
 * a row of its own. Added views are kept in two FixedViewInfo lists, and each view is wrapped in a
 * container that measures itself to the grid's full inner width. setAdapter wraps the caller's
 * adapter in a HeaderViewGridAdapter that shares those same lists and maps every grid position to
 * a header cell, an item, an empty padding cell or a footer cell. The wrapper needs the current
 * column count, which the grid pushes to it after each measure and each setNumColumns call. Adding
 * or removing a view only notifies an adapter that is already wrapped, so fixed views must be
 * added before setAdapter.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView that, like ListView, can show header views above and footer views below its items.
 * Each header or footer takes a whole row: its first cell holds the view stretched to the full
 * width of the grid, the other cells of that row are empty placeholders of the same height.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    /**
     * Bookkeeping for one header or footer: the view as given, the container that is actually
     * handed to the grid, the value getItem returns for its cell, and whether that cell is
     * enabled.
     */
    private static final class FixedViewInfo {
        View view;
        ViewGroup viewContainer;
        Object data;
        boolean isSelectable;
    }

    private final ArrayList<FixedViewInfo> headerViewInfos = new ArrayList<>();
    private final ArrayList<FixedViewInfo> footerViewInfos = new ArrayList<>();
    /**
     * Column count last requested through setNumColumns, kept as a fallback for
     * getNumColumnsCompat. It starts as AUTO_FIT, which is not a positive count.
     */
    private int numColumns = AUTO_FIT;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Pushing the count on every measure does no harm, because the wrapper only notifies its
        // observers when the value actually differs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With auto_fit the column count is only known after measuring.
        final ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).setNumColumns(getNumColumnsCompat());
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Stored so that getNumColumnsCompat has a count before the grid has measured its columns.
        this.numColumns = numColumns;
        final ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).setNumColumns(getNumColumnsCompat());
        }
    }

    /**
     * Returns a column count of at least 1, because the wrapper divides and takes remainders by
     * it. It uses the grid's own count if that is positive, otherwise the last requested count,
     * otherwise 1. For example, before the first measure with AUTO_FIT requested, neither value is
     * positive and the result is 1.
     */
    private int getNumColumnsCompat() {
        final int columns = getNumColumns();
        if (columns > 0) {
            return columns;
        }
        return numColumns > 0 ? numColumns : 1;
    }

    public void addHeaderView(View v) {
        addHeaderView(v, null, true);
    }

    /**
     * The view is put into its container right away, so it must not already have a parent. The
     * data and isSelectable values feed getItem and isEnabled for the first cell of this header's
     * row.
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        headerViewInfos.add(createInfo(v, data, isSelectable));
        notifyWrapper();
    }

    public void addFooterView(View v) {
        addFooterView(v, null, true);
    }

    public void addFooterView(View v, Object data, boolean isSelectable) {
        footerViewInfos.add(createInfo(v, data, isSelectable));
        notifyWrapper();
    }

    public int getHeaderViewCount() {
        return headerViewInfos.size();
    }

    public int getFooterViewsCount() {
        return footerViewInfos.size();
    }

    /**
     * Matches the view by identity and returns false when it was never added as a header.
     */
    public boolean removeHeaderView(View v) {
        return removeFixedView(v, headerViewInfos);
    }

    public boolean removeFooterView(View v) {
        return removeFixedView(v, footerViewInfos);
    }

    /**
     * Wraps the adapter when there are headers or footers, or the adapter is already wrapped.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // An adapter that is already wrapped is passed through unchanged, so wrappers never nest.
        // A null adapter, or one set while there are no fixed views, goes straight to GridView.
        if (adapter != null && !(adapter instanceof HeaderViewGridAdapter)
                && (!headerViewInfos.isEmpty() || !footerViewInfos.isEmpty())) {
            // The wrapper holds these same list objects rather than copies, so later adds and
            // removes show up in it once it is notified.
            final HeaderViewGridAdapter wrapper = new HeaderViewGridAdapter(headerViewInfos, footerViewInfos, adapter);
            // Sets the column count before the grid first queries the adapter, so positions map to
            // the right cells from the start.
            wrapper.setNumColumns(getNumColumnsCompat());
            super.setAdapter(wrapper);
        } else {
            super.setAdapter(adapter);
        }
    }

    private FixedViewInfo createInfo(View v, Object data, boolean isSelectable) {
        // The view's own width and height are carried over: the view gets FrameLayout params
        // inside its container, and the container gets AbsListView params of the same size.
        // Without params, both keep their defaults.
        final ViewGroup.LayoutParams lp = v.getLayoutParams();
        final FullWidthFixedViewLayout container = new FullWidthFixedViewLayout(getContext());
        if (lp != null) {
            v.setLayoutParams(new FrameLayout.LayoutParams(lp.width, lp.height));
            container.setLayoutParams(new AbsListView.LayoutParams(lp.width, lp.height));
        }
        container.addView(v);

        final FixedViewInfo info = new FixedViewInfo();
        info.view = v;
        info.viewContainer = container;
        info.data = data;
        info.isSelectable = isSelectable;
        return info;
    }

    /**
     * Searches linearly by identity and removes only the first matching entry.
     */
    private boolean removeFixedView(View v, ArrayList<FixedViewInfo> where) {
        for (int i = 0; i < where.size(); i++) {
            final FixedViewInfo info = where.get(i);
            if (info.view == v) {
                where.remove(i);
                // the container must give the view back, so it can be added again later
                info.viewContainer.removeView(v);
                notifyWrapper();
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when the adapter is not a wrapper, for example when no adapter has been set
     * yet.
     */
    private void notifyWrapper() {
        final ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Measures itself to the full inner width of the grid, whatever width its cell offers.
     */
    private final class FullWidthFixedViewLayout extends FrameLayout {

        FullWidthFixedViewLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final GridViewWithHeaderAndFooter grid = GridViewWithHeaderAndFooter.this;
            // The target width is the grid's measured width minus its horizontal padding. For
            // example, a 1080-pixel grid with 24 pixels of padding on each side gives 1032, so the
            // header spans every column although its cell offers only one column's width. Before
            // the grid is measured, the target is 0 and the cell's own spec is kept; the spec mode
            // is always kept.
            final int targetWidth = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
            if (targetWidth > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.getMode(widthMeasureSpec));
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Fills the remaining cells of a header or footer row. It takes the height of the fixed view
     * of its row, so the grid lines up the next row below the whole header.
     */
    private static final class PlaceholderView extends View {
        /**
         * The view whose measured height this placeholder copies. getPlaceholder sets it each time
         * the placeholder is handed out, and it can be null for a padding cell whose row start is
         * not on screen.
         */
        private View target;

        PlaceholderView(Context context) {
            super(context);
            // Invisible rather than gone, so the placeholder still takes up its cell and its
            // height.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the target's last measured height, which is 0 if the target has not been
            // measured yet.
            final int height = target != null ? target.getMeasuredHeight() : 0;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    /**
     * Adapter that puts the header rows before and the footer rows after the wrapped adapter's
     * items. The last row of items is padded with empty cells so the footers start a new row.
     */
    public static class HeaderViewGridAdapter implements WrapperListAdapter, Filterable {

        /**
         * Observers of the wrapper itself, reached through notifyDataSetChanged when fixed views
         * or the column count change. Item changes come from the wrapped adapter, which is given
         * the same observers.
         */
        private final DataSetObservable dataSetObservable = new DataSetObservable();
        private final ListAdapter adapter;
        private final ArrayList<FixedViewInfo> headerViewInfos;
        private final ArrayList<FixedViewInfo> footerViewInfos;
        private final boolean isFilterable;
        /**
         * Starts at 1 so that every division below is valid before the grid sets a count.
         */
        private int numColumns = 1;

        HeaderViewGridAdapter(ArrayList<FixedViewInfo> headerViewInfos, ArrayList<FixedViewInfo> footerViewInfos, ListAdapter adapter) {
            this.adapter = adapter;
            this.isFilterable = adapter instanceof Filterable;
            this.headerViewInfos = headerViewInfos;
            this.footerViewInfos = footerViewInfos;
        }

        void setNumColumns(int numColumns) {
            // Values below 1 are ignored, which keeps every division and remainder by numColumns
            // defined. An unchanged value does not notify.
            if (numColumns >= 1 && this.numColumns != numColumns) {
                this.numColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        void notifyDataSetChanged() {
            dataSetObservable.notifyChanged();
        }

        private int getHeadersCount() {
            return headerViewInfos.size();
        }

        private int getAdapterCount() {
            return adapter != null ? adapter.getCount() : 0;
        }

        /** Item cells plus the empty cells that complete the last row of items. */
        private int getPaddedAdapterCount() {
            final int count = getAdapterCount();
            // For example, 7 items in 3 columns leave a rest of 1, so the padded count is 7 + 3 -
            // 1 = 9 and the last row holds two empty cells.
            final int rest = count % numColumns;
            return rest == 0 ? count : count + numColumns - rest;
        }

        @Override
        public int getCount() {
            // Each fixed view takes a full row of numColumns cells. For example, 1 header, 1
            // footer and 7 items in 3 columns give 2 * 3 + 9 = 15 cells.
            return (headerViewInfos.size() + footerViewInfos.size()) * numColumns + getPaddedAdapterCount();
        }

        @Override
        public boolean isEmpty() {
            // Empty only when there are neither items nor fixed views.
            return (adapter == null || adapter.isEmpty()) && headerViewInfos.isEmpty() && footerViewInfos.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            if (adapter != null && !adapter.areAllItemsEnabled()) {
                return false;
            }
            for (FixedViewInfo info : headerViewInfos) {
                if (!info.isSelectable) {
                    return false;
                }
            }
            for (FixedViewInfo info : footerViewInfos) {
                if (!info.isSelectable) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // Positions run through the header cells first, then the padded item cells, then the
            // footer cells. Only the first cell of a fixed row can be enabled; with 3 columns, for
            // example, position 3 is column 0 of the second header.
            final int headerCells = getHeadersCount() * numColumns;
            if (position < headerCells) {
                return position % numColumns == 0 && headerViewInfos.get(position / numColumns).isSelectable;
            }
            final int adjPosition = position - headerCells;
            final int paddedCount = getPaddedAdapterCount();
            if (adjPosition < paddedCount) {
                // Padding cells are never enabled. The item range is non-empty only when an
                // adapter exists, so adapter is not null when it is called here.
                return adjPosition < getAdapterCount() && adapter.isEnabled(adjPosition);
            }
            final int footerPosition = adjPosition - paddedCount;
            return footerPosition % numColumns == 0 && footerViewInfos.get(footerPosition / numColumns).isSelectable;
        }

        @Override
        public Object getItem(int position) {
            final int headerCells = getHeadersCount() * numColumns;
            if (position < headerCells) {
                // Only column 0 of a header row returns the header's data; its placeholder cells
                // return null.
                return position % numColumns == 0 ? headerViewInfos.get(position / numColumns).data : null;
            }
            final int adjPosition = position - headerCells;
            final int paddedCount = getPaddedAdapterCount();
            if (adjPosition < paddedCount) {
                return adjPosition < getAdapterCount() ? adapter.getItem(adjPosition) : null;
            }
            final int footerPosition = adjPosition - paddedCount;
            return footerPosition % numColumns == 0 ? footerViewInfos.get(footerPosition / numColumns).data : null;
        }

        @Override
        public long getItemId(int position) {
            // For header cells, adjPosition is negative. Ids come only from the wrapped adapter's
            // items, so headers, footers and padding cells all get -1.
            final int adjPosition = position - getHeadersCount() * numColumns;
            if (adapter != null && adjPosition >= 0 && adjPosition < getAdapterCount()) {
                return adapter.getItemId(adjPosition);
            }
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter != null && adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int headerCells = getHeadersCount() * numColumns;
            if (position < headerCells) {
                return getFixedView(headerViewInfos.get(position / numColumns), position % numColumns, convertView, parent);
            }
            final int adjPosition = position - headerCells;
            final int paddedCount = getPaddedAdapterCount();
            if (adjPosition < paddedCount) {
                if (adjPosition < getAdapterCount()) {
                    return adapter.getView(adjPosition, convertView, parent);
                }
                // empty cell after the last item: as high as the first item of its row, which the
                // grid has already laid out when it asks for this cell
                final int rowStart = position - adjPosition % numColumns;
                // For example, with 3 columns, 1 header and 7 items, position 11 has adjPosition 8
                // and row start 11 - 2 = 9, the cell of item 6. The child index subtracts the
                // first visible position; if that child is not on screen, getChildAt gives null
                // and the placeholder stays at height 0.
                final View reference = parent.getChildAt(rowStart - ((AdapterView<?>) parent).getFirstVisiblePosition());
                return getPlaceholder(reference, convertView, parent);
            }
            final int footerPosition = adjPosition - paddedCount;
            return getFixedView(footerViewInfos.get(footerPosition / numColumns), footerPosition % numColumns, convertView, parent);
        }

        /**
         * Column 0 always gets the container itself, so the same container instance comes back
         * every time its row is shown. The other columns get placeholders sized to match it.
         */
        private View getFixedView(FixedViewInfo info, int column, View convertView, ViewGroup parent) {
            if (column == 0) {
                return info.viewContainer;
            }
            return getPlaceholder(info.viewContainer, convertView, parent);
        }

        private View getPlaceholder(View target, View convertView, ViewGroup parent) {
            // Reuses a placeholder the grid hands back for recycling; any other view, including
            // null, is replaced by a new one.
            final PlaceholderView placeholder = convertView instanceof PlaceholderView
                    ? (PlaceholderView) convertView
                    : new PlaceholderView(parent.getContext());
            placeholder.target = target;
            return placeholder;
        }

        @Override
        public int getItemViewType(int position) {
            final int adjPosition = position - getHeadersCount() * numColumns;
            if (adjPosition >= 0 && adjPosition < getAdapterCount()) {
                // Item cells keep the wrapped adapter's own types, so item views are recycled only
                // among items.
                return adapter.getItemViewType(adjPosition);
            }
            final int headerCells = getHeadersCount() * numColumns;
            // In the header range, a cell is a fixed view when it is in column 0. Past the
            // headers, a cell is a fixed view only when it lies in the footer range and in column
            // 0. Padding cells and all other columns come out as placeholders.
            final boolean fixedView = position < headerCells
                    ? position % numColumns == 0
                    : (adjPosition - getPaddedAdapterCount()) % numColumns == 0 && adjPosition >= getPaddedAdapterCount();
            // Fixed views are never recycled; placeholders get a type of their own.
            return fixedView ? IGNORE_ITEM_VIEW_TYPE : getViewTypeCount() - 1;
        }

        /**
         * The placeholder type, getViewTypeCount() - 1, equals the wrapped adapter's type count,
         * one past its highest type, so it never collides with an item type.
         */
        @Override
        public int getViewTypeCount() {
            // one extra type for the placeholders
            return (adapter != null ? adapter.getViewTypeCount() : 1) + 1;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Registering with both means the grid hears about fixed-view changes from this
            // wrapper and about item changes straight from the wrapped adapter.
            dataSetObservable.registerObserver(observer);
            if (adapter != null) {
                adapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            dataSetObservable.unregisterObserver(observer);
            if (adapter != null) {
                adapter.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public Filter getFilter() {
            // Filtering is delegated to the wrapped adapter when it supports it; otherwise the
            // result is null.
            return isFilterable ? ((Filterable) adapter).getFilter() : null;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }
    }
}
