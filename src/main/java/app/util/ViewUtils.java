/*
 * Offers view helpers for adding a non-selectable header to a ListView or a header-capable grid,
 * appending an input filter, spreading a color array over refresh spinners, and grid and
 * screen-geometry calculations. The three rect tests share one pattern. Each reads the view's
 * screen position into the caller's buffer, which must hold at least two ints, then checks where
 * the rect's center falls against the view's bounds.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.WrapperListAdapter;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.widget.GridViewWithHeaderAndFooter;

import java.util.Arrays;

@SuppressWarnings("unused")
public abstract class ViewUtils {

    public static void addHeaderView2 (@NonNull AbsListView listView, @NonNull View header) {
        // a plain adapter of a GridViewWithHeaderAndFooter is detached while the header is added and attached again afterwards
        ListAdapter adapter = listView.getAdapter();
        ListAdapter listAdapter = null;
        // The adapter is detached only for a GridViewWithHeaderAndFooter whose adapter is not yet
        // header-wrapping, and for a ListView listAdapter stays null.
        if (!(adapter instanceof HeaderViewListAdapter
                || adapter instanceof GridViewWithHeaderAndFooter.HeaderViewGridAdapter
                || !(listView instanceof GridViewWithHeaderAndFooter))) {
            listAdapter = adapter;
            if (adapter instanceof WrapperListAdapter) {
                // A wrapper is unwrapped to its inner adapter before being set back, falling back
                // to the wrapper itself when the inner adapter is null.
                listAdapter = ((WrapperListAdapter)adapter).getWrappedAdapter();
                if (listAdapter == null) listAdapter = adapter;
            }
        }
        if (listAdapter != null) listView.setAdapter(null);
        // The header is added with null data and isSelectable false, so it is not selectable as an
        // item.
        if (listView instanceof ListView) ((ListView)listView).addHeaderView(header, null, false);
        else if (listView instanceof GridViewWithHeaderAndFooter) ((GridViewWithHeaderAndFooter)listView).addHeaderView(header, null, false);
        else throw new IllegalArgumentException("The listView argument is not a ListView and not a GridViewWithHeaderAndFooter");
        if (listAdapter != null) listView.setAdapter(listAdapter);
    }

    public static void addFilter (@NonNull TextView view, @NonNull InputFilter filter) {
        InputFilter[] filters = view.getFilters();
        // The existing filters keep their order, and the new filter runs last.
        filters = Arrays.copyOf(filters, filters.length + 1);
        filters[filters.length - 1] = filter;
        view.setFilters(filters);
    }

    public static void setRefreshColors(@NonNull Resources resources, @ArrayRes int colorsResId, @NonNull SwipeRefreshLayout... layouts) {
        int[] sourceColors = resources.getIntArray(colorsResId);
        // An empty color array leaves the layouts unchanged.
        if (sourceColors.length != 0) {
            // four colors are passed, repeating the source colors when there are fewer
            int[] adjustedColors = new int[4];
            for (int i = 0, j = 0; i < adjustedColors.length; i++, j++) {
                // j wraps around, so the source colors A, B, C give A, B, C, A.
                if (j >= sourceColors.length) j = 0;
                adjustedColors[i] = sourceColors[j];
            }
            for (int i = 0; i < layouts.length; i++) {
                layouts[i].setColorSchemeColors(adjustedColors[0], adjustedColors[1], adjustedColors[2], adjustedColors[3]);
            }
        }
    }

    public static void setDefaultRefreshColors (@NonNull Resources resources, @NonNull SwipeRefreshLayout... layouts) {
        setRefreshColors(resources, R.array.refresh_layout_colors, layouts);
    }

    public static int getRowCount (@Nullable GridView grid) {
        if (grid == null) return 0;
        // A partial last row counts as a row, e.g. 10 items in 3 columns give ceil(3.33) = 4.
        double rows = Math.ceil(grid.getCount() / ((double)grid.getNumColumns()));
        return (int)rows;
    }

    /**
     * Pixels the grid has scrolled from its top, counting rows of equal height; 0 when empty.
     */
    public static int getScrollOffset (@NonNull GridView grid) {
        View first = grid.getChildAt(0);
        if (first == null) return 0;
        // max(1, ...) keeps a zero column count from dividing. For example, position 7 in 3
        // columns is row 2, and with 120-pixel rows, 8 spacing and the first child top at -30, the
        // result is 2 * 128 + 30 plus the top padding.
        int row = grid.getFirstVisiblePosition() / Math.max(1, grid.getNumColumns());
        return row * (first.getHeight() + grid.getVerticalSpacing()) - first.getTop() + grid.getPaddingTop();
    }

    public static int pxToDp (int px) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The division truncates, e.g. 45 px at density 2.0 gives 22 dp, and it uses the system
        // display metrics.
        return (int)(px / metrics.density);
    }

    public static boolean isRectOverlapping (@NonNull Rect rect, @NonNull int[] workBuffer, @NonNull View view) {
        view.getLocationOnScreen(workBuffer);
        int left = workBuffer[0];
        int top = workBuffer[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        int centerX = rect.left + rect.width() / 2;
        int centerY = rect.top + rect.height() / 2;
        // The result is true when the view has a positive size and the rect's center lies within
        // the view's horizontal span, edges included, and is not below its bottom edge.
        return left < right && top < bottom && centerX >= left && centerX <= right && centerY <= bottom;
    }

    public static boolean isRectCenterBelowTop (@NonNull Rect rect, @NonNull int[] workBuffer, @NonNull View view) {
        view.getLocationOnScreen(workBuffer);
        int left = workBuffer[0];
        int top = workBuffer[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        int centerX = rect.left + rect.width() / 2;
        int centerY = rect.top + rect.height() / 2;
        // This uses the same horizontal test, but the center must be at or below the view's top
        // edge.
        return left < right && top < bottom && centerX >= left && centerX <= right && centerY >= top;
    }

    public static boolean isRectCenterInside (@NonNull Rect rect, @NonNull int[] workBuffer, @NonNull View view) {
        view.getLocationOnScreen(workBuffer);
        int left = workBuffer[0];
        int top = workBuffer[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        int centerX = rect.left + rect.width() / 2;
        int centerY = rect.top + rect.height() / 2;
        // Here the right and bottom edges are exclusive, e.g. a view at x 0 with width 100 accepts
        // centerX values from 0 to 99.
        return left < right && top < bottom && centerX >= left && centerX < right && centerY >= top && centerY < bottom;
    }

    public static boolean setDisplayedChildIfChanged (@Nullable ViewAnimator va, int newChild) {
        // Returns whether the child was switched, and does nothing for a null animator or an
        // unchanged index.
        if (va != null && va.getDisplayedChild() != newChild) {
            va.setDisplayedChild(newChild);
            return true;
        }
        return false;
    }
}
