/*
 * Drag-to-reorder grid. Edit mode can make the visible children wobble and notifies its listener;
 * startEditMode also begins a drag at the given position. A drag snapshots the child into
 * hoverCell, hides the real child and draws the snapshot on top in dispatchDraw. onTouchEvent
 * moves the snapshot by the finger's offset from the down point, reorders through the adapter when
 * its centre lands on another reorderable cell, and scrolls near the edges. Up ends the drag and
 * reports a drop, while cancel ends it silently. layoutChildren hides again whichever view now
 * shows the dragged position.
 */
package grid;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import gridview.ItemListAdapter;

/**
 * GridView with an edit mode in which an item can be dragged to another place. The dragged item is
 * drawn as a floating copy under the finger while its own cell stays empty; passing over another
 * reorderable cell moves the item there through {@link ItemListAdapter#reorderItems(int, int)}.
 */
public class EditableGridView extends GridView {

    public interface EditModeListener {
        void onEditModeChanged(boolean inEditMode);
    }

    public interface DragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    public interface DropListener {
        void onDrop();
    }

    /**
     * True between startEditMode and stopEditMode; whether a drag is running is marked by
     * hoverCell instead.
     */
    private boolean editMode;
    /**
     * Read only when edit mode starts; changing it during edit mode neither starts nor stops the
     * wobble.
     */
    private boolean wobbleInEditMode = true;
    private EditModeListener editModeListener;
    private DragListener dragListener;
    private DropListener dropListener;

    /**
     * One animator per child present when edit mode started; children laid out later do not
     * wobble.
     */
    private final List<ValueAnimator> wobbleAnimators = new ArrayList<>();

    /**
     * Non-null exactly while a drag is running; every drag check tests it.
     */
    private BitmapDrawable hoverCell;
    /**
     * The child's bounds at drag start; hoverBounds is these bounds offset by the finger's
     * movement.
     */
    private final Rect hoverStartBounds = new Rect();
    private final Rect hoverBounds = new Rect();
    /**
     * The one view currently made invisible for the drag; it is made visible again when the drag
     * ends or another view takes over the position.
     */
    private View hiddenView;
    /**
     * Adapter position of the dragged item, updated after each reorder so it follows the item.
     */
    private int mobilePosition = INVALID_POSITION;
    /**
     * Set on every ACTION_DOWN; drag offsets are measured from where the current gesture went
     * down, not from where the drag started.
     */
    private int downX;
    private int downY;

    public EditableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setWobbleInEditMode(boolean wobbleInEditMode) {
        this.wobbleInEditMode = wobbleInEditMode;
    }

    public void setOnEditModeChangeListener(EditModeListener editModeListener) {
        this.editModeListener = editModeListener;
    }

    public void setOnDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setOnDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    /**
     * Enters edit mode and starts dragging the item at position when it can be reordered.
     */
    public void startEditMode(int position) {
        // A repeat call while already in edit mode skips the wobble and the listener and only
        // restarts the drag.
        if (!editMode) {
            editMode = true;
            if (wobbleInEditMode) {
                startWobble();
            }
            if (editModeListener != null) {
                editModeListener.onEditModeChanged(true);
            }
        }
        // If the position cannot be dragged, edit mode is still entered, just without a drag.
        startDragging(position);
    }

    public void stopEditMode() {
        // The drag ends first, so the hidden child is visible again before listeners hear that
        // edit mode ended.
        stopDragging();
        if (editMode) {
            editMode = false;
            stopWobble();
            if (editModeListener != null) {
                editModeListener.onEditModeChanged(false);
            }
        }
    }

    /**
     * Ends a drag without a drop: the floating copy goes away and the item shows in its cell.
     */
    public void stopDragging() {
        // Does nothing when no drag is running, so it can be called at any time.
        if (hoverCell == null) {
            return;
        }
        hoverCell = null;
        mobilePosition = INVALID_POSITION;
        if (hiddenView != null) {
            hiddenView.setVisibility(VISIBLE);
            hiddenView = null;
        }
        // The redraw removes the floating copy.
        invalidate();
    }

    private boolean canReorder(int position) {
        ListAdapter adapter = getAdapter();
        // Only an ItemListAdapter can reorder; with any other adapter no drag ever starts.
        return adapter instanceof ItemListAdapter && position >= 0 && position < adapter.getCount()
                && ((ItemListAdapter) adapter).canReorder(position);
    }

    private void startDragging(int position) {
        // An earlier drag is ended first, so only one view is ever hidden.
        stopDragging();
        if (!canReorder(position)) {
            return;
        }
        // getChildAt takes an index among the visible children; e.g. position 12 with first
        // visible position 8 is child 4. A position off screen gives null and no drag.
        View child = getChildAt(position - getFirstVisiblePosition());
        // A zero width or height would make createBitmap throw IllegalArgumentException.
        if (child == null || child.getWidth() == 0 || child.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
        // The snapshot is taken before the child is hidden, so the copy shows its content.
        child.draw(new Canvas(bitmap));
        hoverCell = new BitmapDrawable(getResources(), bitmap);
        hoverStartBounds.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        hoverBounds.set(hoverStartBounds);
        hoverCell.setBounds(hoverBounds);
        mobilePosition = position;
        hideMobileView();
        invalidate();
        if (dragListener != null) {
            dragListener.onDragStarted(position);
        }
    }

    private void hideMobileView() {
        // If a different view now shows the dragged position, the earlier one is made visible
        // again; if the position is off screen, view is null and nothing stays hidden.
        View view = getChildAt(mobilePosition - getFirstVisiblePosition());
        if (view != hiddenView) {
            if (hiddenView != null) {
                hiddenView.setVisibility(VISIBLE);
            }
            hiddenView = view;
        }
        if (view != null) {
            view.setVisibility(INVISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (hoverCell != null) {
                    // The copy follows the finger from where the touch went down.
                    hoverBounds.offsetTo(hoverStartBounds.left + (int) event.getX() - downX,
                            hoverStartBounds.top + (int) event.getY() - downY);
                    hoverCell.setBounds(hoverBounds);
                    invalidate();
                    moveIfOverOtherCell();
                    scrollIfAtEdge();
                    // Consumed while dragging, so GridView neither scrolls nor clicks on this
                    // move.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (hoverCell != null) {
                    // The drag ends before onDrop, so the listener sees the final order with every
                    // view visible.
                    stopDragging();
                    if (dropListener != null) {
                        dropListener.onDrop();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDragging();
                break;
        }
        // Down, up and cancel, and moves with no drag running, still reach GridView.
        return super.onTouchEvent(event);
    }

    private void moveIfOverOtherCell() {
        // The copy's centre picks the target; it is INVALID_POSITION over gaps or outside the
        // items.
        int target = pointToPosition(hoverBounds.centerX(), hoverBounds.centerY());
        if (target == INVALID_POSITION || target == mobilePosition || !canReorder(target)) {
            return;
        }
        int from = mobilePosition;
        ((ItemListAdapter) getAdapter()).reorderItems(from, target);
        mobilePosition = target;
        if (dragListener != null) {
            dragListener.onDragPositionsChanged(from, target);
        }
    }

    private void scrollIfAtEdge() {
        // A quarter of the copy's height per step, at least one pixel; e.g. a height of 200
        // scrolls 50.
        int step = Math.max(1, hoverBounds.height() / 4);
        // Scrolls only while the copy crosses the top or bottom edge, one step per move event.
        if (hoverBounds.top < 0) {
            smoothScrollBy(-step, 0);
        } else if (hoverBounds.bottom > getHeight()) {
            smoothScrollBy(step, 0);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Rebinding after a move or scroll may put the dragged item in another view.
        if (hoverCell != null) {
            hideMobileView();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the copy appears above them.
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }

    private void startWobble() {
        for (int i = 0; i < getChildCount(); i++) {
            // Swings between -2 and 2 degrees, 180 ms each way, reversing until cancelled.
            ObjectAnimator animator = ObjectAnimator.ofFloat(getChildAt(i), View.ROTATION, -2f, 2f);
            animator.setDuration(180);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
            wobbleAnimators.add(animator);
        }
    }

    private void stopWobble() {
        for (ValueAnimator animator : wobbleAnimators) {
            animator.cancel();
        }
        wobbleAnimators.clear();
        // cancel leaves each child at its current angle, so rotation is reset to zero.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setRotation(0);
        }
    }
}
