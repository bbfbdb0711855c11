/*
 * Draws a 2D color grid as a centered block of square cells separated by gaps, sized to fit the
 * view minus its padding. The layout is computed once the view has a size, and again whenever a
 * different grid is set. Drawing, invalidation and hit testing all share the same cell size, gap
 * and grid origin. Subclasses use getPixelRect and getPixelAt to map between cells and screen
 * positions.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IconView extends View {

    /**
     * Indexed [row][column], and every row is treated as having row 0's length.
     */
    private int[][] pixels;

    private final Paint paint = new Paint();
    /**
     * touchPoint and pixelRect are reused for every result of getPixelAt and getPixelRect, so
     * callers must read them before the next call.
     */
    private final Point touchPoint = new Point();
    private final Rect pixelRect = new Rect();

    private int pixelSize;
    private int pixelGap;

    private int gridLeft;
    private int gridTop;
    private int gridWidth;
    private int gridHeight;

    /**
     * Stays false until the first size change; until then no layout exists and nothing is drawn.
     */
    private boolean laidOut;

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void drawPixel(Canvas canvas, int[][] pixels, int i, int j) {
        int color = pixels[j][i];
        // Transparent cells are painted black.
        if (color == Color.TRANSPARENT) {
            color = Color.BLACK;
        }
        paint.setColor(color);

        // A cell starts after one leading gap plus i cells and i gaps. With a gap of 4 and a size
        // of 45, column 1 starts 4 + 45 + 4 = 53 past gridLeft.
        int left = gridLeft + pixelGap + i * pixelSize + i * pixelGap;
        int top = gridTop + pixelGap + j * pixelSize + j * pixelGap;

        canvas.drawRect(left, top, left + pixelSize, top + pixelSize, paint);
    }

    private void initPaint() {
        // onDraw switches the style to FILL before drawing the cells.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
    }

    private void computeLayout(int w, int h) {
        if (pixels != null) {
            // pixels[0].length is the column count and pixels.length the row count, as in drawing.
            int pixelsX = pixels[0].length;
            int pixelsY = pixels.length;

            // Determine proposed pixel size
            int pixelWidth = (int) Math.floor((double) (w - getPaddingLeft() - getPaddingRight()) / pixelsX);
            int pixelHeight = (int) Math.floor((double) (h - getPaddingTop() - getPaddingBottom()) / pixelsY);
            int dimension = pixelWidth < pixelHeight ? pixelWidth : pixelHeight;

            float factor = 0.08f;
            pixelGap = (int) (dimension * factor);

            // Pixel size with the gaps taken out, the smaller of both axes
            pixelSize = ((w - getPaddingLeft() - getPaddingRight() - (pixelGap * pixelsX + 1)) / pixelsX);
            int pixelSizeY = ((h - getPaddingTop() - getPaddingBottom() - (pixelGap * pixelsY + 1)) / pixelsY);
            // Cells stay square by taking the smaller size of the two axes.
            if (pixelSize >= pixelSizeY) {
                pixelSize = pixelSizeY;
            }

            // Continuing the example, the grid is 45*8 + 9*4 = 396 wide, and centering gives
            // gridLeft (400 - 396) / 2 = 2.
            gridWidth = pixelSize * pixelsX + (pixelsX + 1) * pixelGap;
            gridHeight = pixelSize * pixelsY + (pixelsY + 1) * pixelGap;

            gridLeft = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - gridWidth) / 2;
            gridTop = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - gridHeight) / 2;
        }
    }

    protected final Rect getPixelRect(int x, int y) {
        pixelRect.left = gridLeft + pixelGap + x * pixelSize + x * pixelGap;
        pixelRect.top = gridTop + pixelGap + y * pixelSize + y * pixelGap;
        pixelRect.right = pixelRect.left + pixelSize;
        pixelRect.bottom = pixelRect.top + pixelSize;
        return pixelRect;
    }

    protected final Point getPixelAt(MotionEvent me) {
        int eventX = (int) me.getX();
        int eventY = (int) me.getY();
        // The strict bounds exclude the grid's edge lines. A position is scaled by its fraction
        // across the whole grid, gaps included, so x = 200 gives 8 * 198 / 396 = column 4.
        if (eventX > gridLeft && eventY > gridTop && eventX < gridLeft + gridWidth && eventY < gridTop + gridHeight) {
            touchPoint.x = (int) ((float) pixels[0].length * ((float) (eventX - gridLeft) / (float) gridWidth));
            touchPoint.y = (int) ((float) pixels.length * ((float) (eventY - gridTop) / (float) gridHeight));
            return touchPoint;
        } else {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a grid is set and the view has a size.
        if (pixels != null && laidOut) {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < pixels[0].length; i++) {
                for (int j = 0; j < pixels.length; j++) {
                    drawPixel(canvas, pixels, i, j);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        laidOut = true;
        computeLayout(w, h);
    }

    public void setCurrentIcon(int[][] pixels) {
        // Passing the same array again skips relayout and redraw.
        if (this.pixels != pixels) {
            this.pixels = pixels;

            // Before the first layout the grid is only stored; onSizeChanged lays it out later.
            if (laidOut) {
                computeLayout(getWidth(), getHeight());
                invalidate();
            }
        }
    }
}
