package com.solnenix.jalvazo.helpers;

import app.compat.ViewTreeObserverCompat;

import app.util.ThemeUtils;
import util.Logger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Set;
import com.solnenix.jalvazo.R;

/**
 * Helper class for showing a guide to user on view.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class GuideHelper {

    /** The constant indicating that tip box position is above focus view center. */
    private static final int TOP = 0x1;
    /** The constant indicating that tip box position is below focus view center. */
    private static final int BOTTOM = 0x2;
    /** The constant indicating that tip box position is to the left of focus view center. */
    private static final int LEFT = 0x4;
    /** The constant indicating that tip box position is to the right of focus view center. */
    private static final int RIGHT = 0x8;

    /** The view group the guide layout is added to. */
    private final ViewGroup parentView;
    /** The set of items for all focus views to be displayed. */
    private final Set<FocusViewItem> focusItems = new LinkedHashSet<>();
    /** The set of items for all tips. */
    private final Set<TipItem> tipItems = new LinkedHashSet<>();
    /** The layout location array for measuring guide layout location coordinates. */
    private final int[] layoutLocation = new int[2];
    /** The view location array for measuring view location coordinates. */
    private final int[] focusLocation = new int[2];
    /** The view rectangle for measuring view rectangle coordinates. */
    private final Rect viewRect = new Rect();
    /** The handler for displaying or hiding a guide. */
    private final GuideHandler handler;
    /** The view whose layout is awaited when no focus views were added.
     *  Note that it's different from {@link #parentView} which hosts the guide layout. */
    private final View anchorView;

    /** The id of a layout resource which describes the appearance of a guide. */
    private int guideLayoutId;
    /** The current listener for this guide helper. */
    private GuideListener listener;
    /** Whether a guide is being displayed. */
    private boolean shown;
    /** Whether a guide is being positioned. */
    private boolean waitingForLayout;
    /** Whether the guide was dismissed by back button. */
    private boolean dismissedByBack;
    /** Whether touching a focus view dismisses the guide. */
    private boolean dismissOnOutsideTouch = true;
    /** Whether touching outside the focus views dismisses the guide. */
    private boolean tipsEnabled;

    /** The parent activity for setting a proper status bar color. */
    private Activity activity;
    /** The default color of status bar. */
    private Integer defaultStatusBarColor;
    /** The dimmed color of status bar. */
    private Integer guideStatusBarColor;

    /** The guide layout view. */
    private GuideLayout guideLayout;

    /** The listener notified when a focus view has been laid out. */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // Shared by every focus item, so it fires on each focus view's layout. scheduleShow
            // drops pending messages, so several calls collapse into one show. Invalidating
            // redraws the focus bitmaps at their new positions.
            if (waitingForLayout && !shown && allFocusViewsReady()) {
                handler.scheduleShow();
            }

            if (guideLayout != null) {
                guideLayout.invalidate();
            }
        }
    };

    /** The listener that lays out the tips once the guide layout has been measured. */
    private final ViewTreeObserver.OnGlobalLayoutListener tipLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed before positioning, so this runs once per show. The setLayoutParams calls in
            // layoutTips cause another layout pass that would otherwise reposition the tips again.
            ViewTreeObserverCompat.removeOnGlobalLayoutListener(guideLayout.getViewTreeObserver(), this);
            if (waitingForLayout) {
                layoutTips();
            }
        }
    };

    /** The listener for handling touches on the guide to dismiss it. */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {

        private boolean isInsideFocusView(MotionEvent event) {
            if (focusItems.isEmpty()) {
                return false;
            }

            // Raw coordinates are screen coordinates, matching getLocationOnScreen in
            // measureViewRect. Edges are inclusive, so an x equal to viewRect.right still counts
            // as inside.
            int touchX = (int) event.getRawX();
            int touchY = (int) event.getRawY();

            for (FocusViewItem item : focusItems) {
                measureViewRect(item.getView(), focusLocation, viewRect);
                if (touchX >= viewRect.left && touchX <= viewRect.right && touchY >= viewRect.top && touchY <= viewRect.bottom) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While shown, every touch is consumed so nothing under the guide receives it. With
            // both flags set, any touch hides. With only dismissOnOutsideTouch, a touch inside a
            // focus view hides. With only tipsEnabled, a touch outside all focus views hides. With
            // neither, the guide stays.
            if (shown) {
                if (dismissOnOutsideTouch && tipsEnabled) {
                    hide();
                } else {
                    if (isInsideFocusView(event)) {
                        if (dismissOnOutsideTouch) {
                            hide();
                        }
                    } else if (tipsEnabled) {
                        hide();
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    };

    /** The listener for handling keyboard events. */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only ACTION_DOWN is handled, so the matching ACTION_UP does not act a second time.
            // Other keys pass through.
            if (shown && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                dismissedByBack = true;
                hide();
                return true;
            }

            return false;
        }
    };

    /**
     * Constructor which looks up the parent view by id.
     *
     * @param anchorView     the view awaited when there are no focus views
     * @param parentViewId   the id of the view, found inside the anchor view, that hosts the guide layout
     */
    public GuideHelper(View anchorView, int parentViewId) {
        // The found view must be a ViewGroup, or this cast throws ClassCastException.
        this(anchorView, (ViewGroup) anchorView.findViewById(parentViewId));
    }

    /**
     * Constructor which accepts direct reference to parent view.
     *
     * @param anchorView      the view awaited when there are no focus views
     * @param parentView      the view group the guide layout is added to
     */
    public GuideHelper(View anchorView, ViewGroup parentView) {
        // Show and hide always run on the main looper of the anchor's context, which is what lets
        // hideDelayed be called from any thread.
        this.handler = new GuideHandler(this, anchorView.getContext().getMainLooper());
        this.anchorView = anchorView;
        this.parentView = parentView;
    }

    /**
     * Checks whether focus set already contains a view.
     */
    private boolean containsFocusView(View focusView) {
        for (FocusViewItem item : focusItems) {
            if (item.getView() == focusView) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hides and re-shows the guide if it is currently shown.
     */
    private void refreshIfShown() {
        if (shown) {
            hide();
            startGuide();
        }
    }

    /**
     * Adds focus view to the internal list of all focus views.
     *
     * @param focusView the focus view
     */
    public void addFocusView(View focusView) {
        // Checked by view identity before anything else, so a duplicate neither enables the cache
        // again nor registers a second layout listener through a new FocusViewItem.
        if (containsFocusView(focusView)) {
            return;
        }

        // the drawing cache provides the bitmap drawn over the guide
        focusView.setDrawingCacheEnabled(true);

        // A shown guide is hidden and restarted so the new focus view is included. Listeners see
        // onDismiss followed by a fresh show.
        boolean shouldRestart = shown;
        if (shouldRestart) {
            hide();
        }

        // The constructor may call layoutListener at once when the view already has a size, which
        // schedules the show if a start is pending.
        focusItems.add(new FocusViewItem(focusView, layoutListener));

        if (shouldRestart) {
            startGuide();
        }
    }

    /**
     * Adds a tip.
     *
     * @param focusView     the focus view
     * @param tipPosition   the position of tip relative to the given focus view
     *                      (valid values: {@link #TOP}, {@link #BOTTOM},
     *                      {@link #LEFT}, {@link #RIGHT})
     * @param tipGravity    the gravity of tip (check {@link Gravity} flags), usable will depends on which side of the focus view the tip is
     * @param tipViewId     the id of tip view
     */
    @SuppressWarnings("UnusedParameters")
    public void addTip(View focusView, int tipPosition, int tipGravity, int tipViewId) {
        // Tips equal in all four fields are dropped by the set. A shown guide is rebuilt either
        // way.
        tipItems.add(new TipItem(
                focusView,
                tipPosition,
                tipGravity,
                tipViewId
        ));

        refreshIfShown();
    }

    // Never shows synchronously: the show always arrives as a handler message on the main looper.
    // Throws IllegalStateException until a layout id has been set.
    public void startGuide() {
        if (guideLayoutId == 0) {
            throw new IllegalStateException("Set a valid guide layout id first");
        }

        dismissedByBack = false;
        waitingForLayout = true;

        if (focusItems.isEmpty()) {
            // no focus views specified, show guide with no focus view
            waitForLayoutThenShow(anchorView);
            return;
        }

        // if all focus views already have proper layout parameters (width and height),
        // we can show the guide without having to wait for focus view layout measurement
        if (allFocusViewsReady()) {
            // When some focus views are not sized yet, nothing is scheduled here. layoutListener
            // schedules the show once all of them report a size.
            handler.scheduleShow();
        }
    }

    /**
     * Unregisters the focus view listeners and clears all focus views and tips.
     */
    public void release() {
        // Only detaches listeners and empties both sets. A guide on screen stays until hidden, and
        // the helper can be filled again afterwards.
        for (FocusViewItem item : focusItems) {
            item.unregisterLayoutListener();
        }

        focusItems.clear();
        tipItems.clear();
    }

    /**
     * Sets activity for controlling its status bar.
     *
     * @param activity        the activity (can be null)
     */
    public void setActivity(Activity activity) {
        // restore the previous activity's status bar color before dropping it
        if (activity == null && this.activity != null) {
            setStatusBarColor(false);
        }

        this.activity = activity;
        // Applies the current state to the new activity: dimmed while shown, default otherwise.
        setStatusBarColor(shown);
    }

    /**
     * Sets guide layout id.
     *
     * @param guideLayoutId   the guide layout id
     */
    public void setGuideLayoutId(int guideLayoutId) {
        this.guideLayoutId = guideLayoutId;
    }

    /**
     * Inflates the guide layout and displays it.
     */
    private void show() {
        if (guideLayoutId == 0) {
            throw new IllegalStateException("Set a valid guide layout id first");
        }
        if (shown) {
            hide();
        }

        // Inflating against parentView with attachToRoot false resolves the root's attributes for
        // that parent. The view is then added with MATCH_PARENT params so it covers the whole
        // parent.
        View view = LayoutInflater.from(parentView.getContext()).inflate(guideLayoutId, parentView, false);
        if (!(view instanceof GuideLayout)) {
            throw new IllegalArgumentException("Root view of guide layout must be a GuideLayout");
        }

        guideLayout = (GuideLayout) view;
        guideLayout.setGuideHelper(this);
        shown = true;

        parentView.addView(guideLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Callback order is fixed: onShow after the guide is attached, then the status bar is
        // dimmed, then onReady.
        if (listener != null) {
            listener.onShow(guideLayout);
        }

        setStatusBarColor(true);

        if (listener != null) {
            listener.onReady();
        }

        guideLayout.setOnTouchListener(touchListener);
        guideLayout.setOnKeyListener(keyListener);
        // Focus is taken so the back key reaches keyListener.
        guideLayout.setFocusable(true);
        guideLayout.setFocusableInTouchMode(true);
        guideLayout.requestFocus();

        // Tip sizes are zero until the guide layout has been measured, so tips are positioned
        // after its first layout pass.
        guideLayout.getViewTreeObserver().addOnGlobalLayoutListener(tipLayoutListener);
    }

    /**
     * Posts to hide a guide. Can be called from any thread.
     */
    public void hideDelayed() {
        handler.scheduleHide();
    }

    /**
     * Sets a listener for this guide
     *
     * @param listener   the listener (can be null)
     */
    public void setListener(GuideListener listener) {
        this.listener = listener;
    }

    // Converts screen coordinates into guide-layout space. Example: a guide at (0, 72) and a focus
    // view at (40, 200) draw the bitmap at (40, 128). The guide's origin is copied out first
    // because focusLocation is reused for each focus view.
    void drawFocusViews(GuideLayout guideView, Canvas canvas) {
        guideView.getLocationOnScreen(focusLocation);
        int layoutRootX = focusLocation[0];
        int layoutRootY = focusLocation[1];

        for (FocusViewItem item : focusItems) {
            View focusView = item.getView();
            final Bitmap bitmap = item.getBitmap();
            if (focusView.getWidth() == 0 || focusView.getHeight() == 0 || bitmap == null) {
                // skip uninitialized views (no size) and views not rendered yet (bitmap not available)
                continue;
            }

            focusView.getLocationOnScreen(focusLocation);
            final int x = focusLocation[0] - layoutRootX;
            final int y = focusLocation[1] - layoutRootY;
            canvas.drawBitmap(bitmap, x, y, null);
        }
    }

    /**
     * Blends two colors together by drawing color2 atop color1.
     *
     * @param color1 the base color
     * @param color2 the color drawn over color1
     * @return the composite of colors
     */
    private int blendColors(int color1, int color2) {
        // A 1x1 ARGB_8888 bitmap is painted with color1 filtered through color2 in SRC_ATOP mode,
        // which keeps color1's alpha and lays color2 over it. Example: opaque blue 0xFF0000FF
        // under half-black 0x80000000 reads back as about 0xFF00007F.
        final Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();
        paint.setColor(color1);
        paint.setColorFilter(new PorterDuffColorFilter(color2, PorterDuff.Mode.SRC_ATOP));
        canvas.drawPoint(0f, 0f, paint);

        return bitmap.getPixel(0, 0);
    }

    // True only when all bits of hasGravity are present. Gravity.LEFT and Gravity.RIGHT share the
    // axis-specified bit with Gravity.CENTER_HORIZONTAL, so centered gravity matches neither.
    // Gravity.START contains the LEFT bits and is treated as LEFT.
    private boolean hasGravity(int gravity, int hasGravity) {
        return (gravity & hasGravity) == hasGravity;
    }

    private void positionHorizontal(View tipView, ViewGroup.MarginLayoutParams lp, Rect focusViewRect, int gravity) {
        // horizontal center of the focus view
        final int startX = focusViewRect.left + ((focusViewRect.right - focusViewRect.left) / 2);

        // Example: focus left 100 and right 300 give a center of 200. With a tip 80 wide, LEFT
        // gravity yields margin 120, RIGHT yields 200, otherwise 160.
        if (hasGravity(gravity, Gravity.LEFT)) {
            lp.leftMargin = startX - tipView.getWidth();
        } else if (hasGravity(gravity, Gravity.RIGHT)) {
            lp.leftMargin = startX;
        } else {
            // center or default gravity
            lp.leftMargin = startX - (tipView.getWidth() / 2);
        }
    }

    private void positionVertical(View tipView, ViewGroup.MarginLayoutParams lp, Rect focusViewRect, int gravity) {
        // vertical center of the focus view
        final int gravityStartY = focusViewRect.top + ((focusViewRect.bottom - focusViewRect.top) / 2);

        // setup vertical margin depending on gravity
        if (hasGravity(gravity, Gravity.TOP)) {
            // Example: focus top 400 and bottom 500 give a center of 450. With a tip 60 tall and
            // the guide at y 0, TOP gravity yields margin 390, BOTTOM yields 450, otherwise 420.
            lp.topMargin = gravityStartY - tipView.getHeight() - layoutLocation[1];
        } else if (hasGravity(gravity, Gravity.BOTTOM)) {
            lp.topMargin = gravityStartY - layoutLocation[1];
        } else {
            // center or default gravity
            lp.topMargin = gravityStartY - (tipView.getHeight() / 2) - layoutLocation[1];
        }
    }

    private void layoutTips() {
        guideLayout.getLocationOnScreen(layoutLocation);

        for (TipItem item : tipItems) {
            final View tipView = guideLayout.findViewById(item.tipId);
            final View focusView = item.focusView;

            // Tips missing from the guide layout or not yet sized, and focus views without a size,
            // are skipped and keep their current visibility.
            if (tipView == null || tipView.getWidth() == 0 || tipView.getHeight() == 0 ||
                    focusView.getWidth() == 0 || focusView.getHeight() == 0) {
                continue;
            }

            // show the tip now
            tipView.setVisibility(View.VISIBLE);

            measureViewRect(focusView, focusLocation, viewRect);

            // The tip's parent must give it margin-capable layout params, or this cast throws
            // ClassCastException.
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tipView.getLayoutParams();
            switch (item.position) {
                case TOP:
                    // Puts the tip's bottom edge on the focus view's top edge, in guide-layout
                    // coordinates. Example: focus top 500, tip height 120 and guide at y 72 give a
                    // margin of 308.
                    lp.topMargin = viewRect.top - tipView.getHeight() - layoutLocation[1];
                    positionHorizontal(tipView, lp, viewRect, item.gravity);
                    break;
                case BOTTOM:
                    lp.topMargin = viewRect.bottom - layoutLocation[1];
                    positionHorizontal(tipView, lp, viewRect, item.gravity);
                    break;
                case LEFT:
                    lp.leftMargin = viewRect.left - tipView.getWidth() - layoutLocation[0];
                    positionVertical(tipView, lp, viewRect, item.gravity);
                    break;
                case RIGHT:
                    lp.leftMargin = viewRect.right - layoutLocation[0];
                    positionVertical(tipView, lp, viewRect, item.gravity);
                    break;
                default:
                    // Positions are single values. A combination such as TOP | LEFT lands here,
                    // and its layout params are left unchanged.
                    Logger.warn("GuideHelper", "layoutTips(): unexpected tip position: " + item.position);
                    continue;
            }

            tipView.setLayoutParams(lp);
        }
    }

    @SuppressWarnings("deprecation")
    private void waitForLayoutThenShow(final View anchorView) {
        // wait for layout
        if (anchorView.getWidth() != 0 && anchorView.getHeight() != 0) {
            // Already sized, so the show is scheduled without waiting for a layout pass.
            handler.scheduleShow();
            return;
        }

        // One-shot listener. waitingForLayout is cleared after the first layout only when the
        // anchor got no size, so a zero-size anchor leaves the guide unshown until startGuide is
        // called again. A hide() before that layout also cancels the show.
        anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserverCompat.removeOnGlobalLayoutListener(anchorView.getViewTreeObserver(), this);

                if (waitingForLayout) {
                    if (anchorView.getWidth() != 0 && anchorView.getHeight() != 0) {
                        handler.scheduleShow();
                    } else {
                        Logger.warn("GuideHelper", "onGlobalLayout(): view width and height is 0");
                        waitingForLayout = false;
                    }
                }
            }
        });
    }

    // True for an empty set.
    private boolean allFocusViewsReady() {
        for (FocusViewItem item : focusItems) {
            if (!item.isDrawn()) {
                return false;
            }
        }

        return true;
    }

    private static final class GuideHandler extends Handler {

        /** The message to display the guide. */
        private static final int MESSAGE_SHOW = 1;
        /** The message to hide the guide. */
        private static final int MESSAGE_HIDE = 2;

        /**
         * The WeakReference to avoid memory leaks because this handler should be static.
         */
        private final WeakReference<GuideHelper> guideRef;

        /**
         * Constructor
         *
         * @param guide    the guide helper
         * @param looper   the looper
         */
        public GuideHandler(GuideHelper guide, Looper looper) {
            super(looper);
            // Held weakly so queued messages do not keep the helper alive. A message arriving
            // after it has been collected does nothing.
            guideRef = new WeakReference<>(guide);
        }

        void scheduleHide() {
            // Dropping every pending message first means the most recent request wins. For
            // example, show followed by hide before the looper runs leaves only the hide.
            removeCallbacksAndMessages(null);
            sendEmptyMessage(MESSAGE_HIDE);
        }

        void scheduleShow() {
            removeCallbacksAndMessages(null);
            sendEmptyMessage(MESSAGE_SHOW);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_HIDE:
                    GuideHelper helper = guideRef.get();
                    if (helper != null) {
                        helper.hide();
                    }
                    break;
                case MESSAGE_SHOW:
                    helper = guideRef.get();
                    if (helper != null) {
                        helper.show();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * The listener interface for receiving guide events.
     */
    public interface GuideListener {

        /**
         * Called after the guide view has been added to the parent. This is the first of the two show callbacks.
         */
        void onShow(View guideContentLayout);

        /**
         * Called after {@link #onShow(View)} once the status bar color has been updated.
         */
        void onReady();

        /**
         * Called after the guide has been removed.
         *
         * @param dismissedByBack whether the guide was dismissed by back button
         */
        void onDismiss(boolean dismissedByBack);
    }

    /**
     * Item representing view to focus user attention to.
     */
    static final class FocusViewItem {

        /** The user listener. */
        private final ViewTreeObserver.OnGlobalLayoutListener userListener;
        /** The internal layout listener which makes sure the view can be drawn. */
        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every global layout of the focus view's tree and recaptures the bitmap
                // each time. A zero-size pass leaves drawn and the previous bitmap untouched.
                if (focusView.getWidth() == 0 || focusView.getHeight() == 0) {
                    Logger.warn("GuideHelper", "onGlobalLayout(): view width and height is 0");
                    return;
                }

                drawn = true;
                captureBitmap();

                if (userListener != null) {
                    userListener.onGlobalLayout();
                }
            }
        };

        /** The focus view. */
        private final View focusView;
        /** The cached bitmap containing the pixels of {@link #focusView}. */
        private Bitmap bitmap;
        /** Whether the item has been drawn into the parent layout. */
        private boolean drawn;

        /**
         * The constructor.
         *
         * @param focusView        the focus view
         * @param userListener     the layout listener used for external purposes
         */
        @SuppressWarnings("deprecation")
        public FocusViewItem(View focusView, ViewTreeObserver.OnGlobalLayoutListener userListener) {
            this.focusView = focusView;
            this.userListener = userListener;

            // always register own listener which will be used to indicate guide can be shown
            focusView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            // if the view was already measured, we want to invoke the layout callback asap
            if (userListener != null && focusView.getWidth() != 0 && focusView.getHeight() != 0) {
                // Sets drawn but captures no bitmap, so drawFocusViews skips this view until its
                // next layout pass. drawn is set here only when a user listener is given.
                drawn = true;
                userListener.onGlobalLayout();
            }
        }

        /**
         * @return the cached bitmap for the focus view
         */
        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * @return the focus view
         */
        public View getView() {
            return focusView;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            FocusViewItem that = (FocusViewItem) o;
            // Equality is view identity, so there is one item per focus view. hashCode uses the
            // view's hash to stay consistent with this.
            return focusView == that.focusView;
        }

        /** @return whether this items's view has been laid out with a non-zero size */
        public boolean isDrawn() {
            return drawn;
        }

        /** Removes the internal layout listener from the focus view. */
        void unregisterLayoutListener() {
            ViewTreeObserverCompat.removeOnGlobalLayoutListener(focusView.getViewTreeObserver(), layoutListener);
        }

        /** Takes the view's drawing cache as its bitmap. */
        @SuppressWarnings("deprecation")
        void captureBitmap() {
            // Relies on the drawing cache enabled in addFocusView. A null result is skipped by
            // drawFocusViews.
            bitmap = focusView.getDrawingCache();
        }

        @Override
        public int hashCode() {
            return focusView.hashCode();
        }

        @Override
        public String toString() {
            return "FocusViewItem{" +
                    "mFocusView=" + focusView +
                    ", mFocusViewBitmap=" + bitmap +
                    '}';
        }
    }

    /**
     * Item representing additional tip box.
     */
    static final class TipItem {

        /** The focus view for which this tip is for. */
        public final View focusView;
        /** The position of tip box relative to {@link #focusView}. */
        public final int position;
        /** The gravity of this tip box view. */
        public final int gravity;
        /** The id of tip box view in guide layout resource. */
        public final int tipId;

        /**
         * The constructor.
         *
         * @param focusView      the focus view for which the tip if for
         * @param position       the tip position (TOP, BOTTOM, LEFT or RIGHT)
         * @param gravity        the tip gravity (check Gravity flags)
         * @param tipId          the id of tip box view in guide layout
         */
        public TipItem(View focusView, int position, int gravity, int tipId) {
            this.focusView = focusView;
            this.position = position;
            this.gravity = gravity;
            this.tipId = tipId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            TipItem tipItem = (TipItem) o;

            if (position != tipItem.position) {
                return false;
            }
            if (gravity != tipItem.gravity) {
                return false;
            }
            if (tipId != tipItem.tipId) {
                return false;
            }
            // Equal only when all four fields match, so one view can carry several tips with
            // different positions, gravities or ids.
            return focusView.equals(tipItem.focusView);
        }

        @Override
        public int hashCode() {
            int result = focusView.hashCode();
            result = 31 * result + position;
            result = 31 * result + gravity;
            result = 31 * result + tipId;
            return result;
        }

        @Override
        public String toString() {
            return "TipItem{" +
                    "focusView=" + focusView +
                    ", position=" + position +
                    ", gravity=" + gravity +
                    ", tipId=" + tipId +
                    '}';
        }
    }

    @SuppressWarnings("deprecation")
    private void setStatusBarColor(boolean dimmed) {
        if (activity != null) {
            final Window window = activity.getWindow();
            if (window != null) {
                // Both colors are computed once and cached for the life of the helper, from the
                // parent view's theme rather than the activity's, so a later activity reuses them.
                if (defaultStatusBarColor == null) {
                    defaultStatusBarColor = ThemeUtils.getThemeInteger(parentView.getContext().getTheme(), android.R.attr.colorPrimaryDark);
                }

                if (guideStatusBarColor == null) {
                    // The dimmed color is a color resource drawn over the default status bar color
                    // through blendColors.
                    guideStatusBarColor = blendColors(defaultStatusBarColor, parentView.getResources().getColor(R.color.guide_overlay));
                }

                window.setStatusBarColor(dimmed ? guideStatusBarColor : defaultStatusBarColor);
            }
        }
    }

    private void hide() {
        // Cleared first even when not shown, so a pending layout wait no longer schedules a show
        // after a hide.
        waitingForLayout = false;

        if (shown) {
            ViewTreeObserverCompat.removeOnGlobalLayoutListener(guideLayout.getViewTreeObserver(), tipLayoutListener);

            parentView.removeView(guideLayout);
            shown = false;
            setStatusBarColor(false);

            if (listener != null) {
                listener.onDismiss(dismissedByBack);
            }

            // Reset only after the callback, so onDismiss still sees whether the back key caused
            // the dismissal.
            dismissedByBack = false;
        }
    }

    static void measureViewRect(View view, int[] viewLocation, Rect result) {
        // Screen coordinates. Example: a view at (40, 200) sized 100x50 gives left 40, top 200,
        // right 140, bottom 250.
        view.getLocationOnScreen(viewLocation);
        int left = viewLocation[0];
        int top = viewLocation[1];
        result.set(left, top, left + view.getWidth(), top + view.getHeight());
    }
}
