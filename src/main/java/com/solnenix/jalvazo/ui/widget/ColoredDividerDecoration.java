/*
 * Draws a filled bar under each RecyclerView item whose view type is in a fixed set, and reserves
 * space below that item for it. The constructor converts the dp height to pixels once.
 * getItemOffsets rounds that height to whole pixels for the gap. onDraw paints into the gap across
 * the child's width, shrunk by start and end insets that are converted from dp on every draw.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

/**
 * Divider below items of the given view types, with custom color, height and insets
 */
public class ColoredDividerDecoration extends RecyclerView.ItemDecoration {

    private Context context;
    /**
     * Raw list from Arrays.asList; contains() compares an autoboxed int view type by equals, so
     * matching is by value.
     */
    private List dividerViewTypes;
    private Paint dividerPaint;
    /**
     * Default height in dp when no size is given; after construction it holds pixels.
     */
    private Float dividerHeight = 1f;
    /**
     * Insets are kept in dp and converted in onDraw; paddingStart starts at 0.
     */
    private float paddingStart;
    private float paddingEnd = 0f;

    /**
     * Constructor
     *
     * @param context      Context
     * @param color        int color of divider
     * @param sizeDpi      float size of divider in dp
     * @param viewTypes    divider view types
     */
    public ColoredDividerDecoration(final Context context,
                                    final Integer color,
                                    final Float sizeDpi,
                                    final Integer... viewTypes) {
        this.context = context;
        dividerPaint = new Paint();
        dividerPaint.setStyle(Paint.Style.FILL);

        // Default is black at alpha 51 of 255, about 20 percent opacity, used when color is null.
        int resColor = Color.argb(51, 0, 0, 0);
        if (color != null) {
            resColor = color;
        }

        if (sizeDpi != null) {
            dividerHeight = sizeDpi;
        }

        dividerPaint.setColor(resColor);
        // Convert the divider size from dp to pixels
        dividerHeight = dpToPx(dividerHeight);

        // With no view types given the list is empty and no item gets a divider or an offset.
        dividerViewTypes = Arrays.asList(viewTypes);
    }

    private float dpToPx(final float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {

        final int position = parent.getChildAdapterPosition(view);

        // Without an adapter outRect is left as RecyclerView passed it.
        if (parent.getAdapter() != null) {
            final int viewType = parent.getAdapter().getItemViewType(position);

            if (dividerViewTypes.contains(viewType)) {
                // Set offset, only on bottom
                outRect.set(0, 0, 0, Math.round(dividerHeight));
            } else {
                // Set Rect to 0
                outRect.setEmpty();
            }
        }

    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {


        for (int i = 0; i < parent.getChildCount(); i++) {

            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);

            if (parent.getAdapter() != null) {
                final int viewType = parent.getAdapter().getItemViewType(position);

                if (dividerViewTypes.contains(viewType)) {
                    final float filterStart = dpToPx(paddingStart);
                    final float filterEnd = dpToPx(paddingEnd);
                    c.drawRect(
                            child.getLeft() + filterStart,
                            child.getBottom(),
                            child.getRight() - filterEnd,
                            child.getBottom() + dividerHeight,
                            dividerPaint);
                }
            }

        }

    }

    /**
     * Both values are in dp, not pixels, and take effect on the next draw.
     */
    public void setInsets(final float paddingStart, final float paddingEnd) {
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
    }
}
