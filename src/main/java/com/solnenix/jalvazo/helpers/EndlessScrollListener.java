/*
 * Asks a registered listener to load more items once a list or grid scrolls to within a few items
 * of the end of its adapter's data. onScroll works out the threshold for the view type and calls
 * notifyLoadMore, which moves the shared scrollState from idle to loading so that later scroll
 * events send no further requests. The state stays loading until setEnabled(true) sets it back to
 * idle, and setEnabled(false) stops requests. attachTo registers the instance on the view.
 */
package com.solnenix.jalvazo.helpers;

import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

public final class EndlessScrollListener implements AbsListView.OnScrollListener {
	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_LOADING = 1;
	private static final int SCROLL_STATE_DISABLED = 2;

	private static final int LIST_SCROLL_EDGE_VIEW_COUNT = 4;
	private static final int GRID_SCROLL_EDGE_VIEW_ROW_COUNT = 3;

	private OnLoadMoreListener loadMoreListener;
	private int scrollState = SCROLL_STATE_IDLE;

	/**
	 * Returns without calling out when there is no listener or the state is not idle. It sets the
	 * loading state before the callback, so an onScroll that arrives during onLoadMore is ignored.
	 */
	private void notifyLoadMore(final int pageItemCount) {
		if (this.loadMoreListener == null) {
			return;
		}

		if (this.scrollState != SCROLL_STATE_IDLE) {
			return;
		}

		this.scrollState = SCROLL_STATE_LOADING;
		this.loadMoreListener.onLoadMore(pageItemCount);
	}

	public interface OnLoadMoreListener {
		void onLoadMore(final int pageItemCount);
	}

	/**
	 * The caller must pass true after each load finishes, or no further requests are made.
	 */
	public void setEnabled(final boolean enabled) {
		this.scrollState = (enabled ? SCROLL_STATE_IDLE : SCROLL_STATE_DISABLED);
	}

	public void attachTo(final AbsListView absListView) {
		if (absListView == null) {
			return;
		}
		absListView.setOnScrollListener(this);
	}

	public void setLoadMoreListener(final OnLoadMoreListener onLoadMoreListener) {
		this.loadMoreListener = onLoadMoreListener;
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {

	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem,
	                     final int visibleItemCount, final int totalItemCount) {

		int thresholdCount = LIST_SCROLL_EDGE_VIEW_COUNT;
		if (view instanceof GridView) {
			// A grid gets three rows' worth of items, so a grid with 4 columns uses a threshold of
			// 12.
			thresholdCount = GRID_SCROLL_EDGE_VIEW_ROW_COUNT * ((GridView) view).getNumColumns();
		}

		// check if current scrolling position is nearly about to bottom of all list items
		final ListAdapter listAdapter = view.getAdapter();
		// Lists with zero or one item never trigger. For a 20-item list with threshold 4, first 10
		// plus 6 visible gives 16, which is at least 20 - 4, so it fires. The getCount check skips
		// events where the view's count differs from the adapter's.
		if (listAdapter != null && totalItemCount > 1
			&& totalItemCount == listAdapter.getCount()
			&& (firstVisibleItem + visibleItemCount) >= (totalItemCount - thresholdCount)) {
			notifyLoadMore(totalItemCount);
		}
	}
}
