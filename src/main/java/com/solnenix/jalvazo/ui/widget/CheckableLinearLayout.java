/*
 * A LinearLayout that acts as one checkable item: it tracks its Checkable children, pushes its own
 * checked flag to each of them on setChecked and toggle, and adds state_checked to its drawable
 * state so selectors can react. Children are recorded by the onFinishInflate scan and by the
 * three-argument addView, and are dropped again by removeView and removeAllViews.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private static final int[] checkedStateSet = new int[]{android.R.attr.state_checked};

    /**
     * Because this is a set, a child found both by addView and by the onFinishInflate scan is held
     * only once.
     */
    private final Set checkableViews = new HashSet();
    private boolean  checked;

    public CheckableLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams params) {
        super.addView(view, index, params);
        if (view instanceof Checkable) {
            checkableViews.add(view);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int paramInt) {
        // Asks for one extra slot so that state_checked can be merged into the returned array
        // without growing it.
        int[] drawableState = super.onCreateDrawableState(1 + paramInt);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedStateSet);
        }
        return drawableState;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int childCount = getChildCount();
        for (int i1 = 0; i1 < childCount; i1++) {
            View child = getChildAt(i1);
            if ((child instanceof Checkable)) {
                checkableViews.add(child);
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        checkableViews.clear();
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        checkableViews.remove(view);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Each tracked child receives the parent's value, so the children follow the parent
        // instead of keeping their own state.
        for (Iterator iter = checkableViews.iterator(); iter.hasNext();) {
            ((Checkable) iter.next()).setChecked(checked);
        }
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        // Children are set to the new parent value rather than toggled one by one, so a child that
        // drifted out of step is brought back into line.
        checked = !checked;
        for (Iterator iter = checkableViews.iterator(); iter.hasNext();) {
            ((Checkable) iter.next()).setChecked(checked);
        }
        refreshDrawableState();
    }
}
