/*
 * Slides this layout out of sight and back with two inflated property animators that target the
 * view itself, and switches its visibility at the edges of those animations. hide() and show()
 * each cancel the opposite animator before starting their own. The listener callbacks do the
 * visibility switching: the view becomes GONE only when the hide animator ends, and VISIBLE as
 * soon as the show animator starts.
 */
package com.solnenix.jalvazo.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.util.AttributeSet;

import com.solnenix.jalvazo.R;

public class HidableLinearLayout extends FractionPositionLayout implements Animator.AnimatorListener {
	private Animator hideAnimator;
	private Animator showAnimator;
	private boolean hidden;

	public HidableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAnimators(context);
	}

	private void loadAnimators(Context context) {
		hideAnimator = AnimatorInflater.loadAnimator(context, R.animator.collapse_up_to_zero);
		showAnimator = AnimatorInflater.loadAnimator(context, R.animator.collapse_zero_to_down);
		hideAnimator.setTarget(this);
		showAnimator.setTarget(this);
		hideAnimator.addListener(this);
		showAnimator.addListener(this);
	}

	public void hide() {
		hidden = true;
		if (showAnimator.isRunning()) {
			showAnimator.cancel();
		}
		// Hiding is skipped when the view is already GONE or already running its hide animation,
		// so repeated calls do not restart it.
		if (getVisibility() != GONE && !hideAnimator.isRunning()) {
			hideAnimator.start();
		}
	}

	public void show() {
		hidden = false;
		if (hideAnimator.isRunning()) {
			hideAnimator.cancel();
		}
		// Cancelling the hide animator above also fires onAnimationEnd, which sets GONE. This
		// check then sees GONE and starts the show animator, which makes the view VISIBLE again.
		if (getVisibility() != VISIBLE && !showAnimator.isRunning()) {
			showAnimator.start();
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (animation == hideAnimator) {
			setVisibility(GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
		if (animation == showAnimator) {
			setVisibility(VISIBLE);
		}
	}

}
