/*
 * Lets a GuideHelper paint onto this frame before the child views are drawn, so focus views sit
 * under the tips. The helper must be set through setGuideHelper before drawing; until then only
 * the children are drawn.
 */
package com.solnenix.jalvazo.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of a guide layout. Over its own (dimming) background it draws the focus views of its
 * GuideHelper, then its children, the tips, which the helper positions by their margins.
 */
public class GuideLayout extends FrameLayout {

    /**
     * Null until setGuideHelper is called; while it is null, dispatchDraw draws the children only.
     */
    private GuideHelper guideHelper;

    public GuideLayout(Context context) {
        super(context);
    }

    public GuideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void setGuideHelper(GuideHelper guideHelper) {
        this.guideHelper = guideHelper;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (guideHelper != null) {
            guideHelper.drawFocusViews(this, canvas);
        }
        // Runs after the helper has painted, so the children are drawn on top of the focus views.
        super.dispatchDraw(canvas);
    }
}
