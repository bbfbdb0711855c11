/*
 * Creates circular reveal animators by forwarding to ViewAnimationUtils through one static
 * implementation, so callers get the platform Animator unchanged.
 */
package app.compat;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;

public abstract class ViewAnimationCompat {

    /**
     * cx and cy give the circle's center in the view's own coordinates, and the two radii set
     * where the clipping circle starts and ends.
     */
    public static Animator createCircularReveal(View view, int cx, int cy,
                                                float startRadius, float endRadius) {
        return IMPL.createCircularReveal(view, cx, cy, startRadius, endRadius);
    }

    private static final ViewAnimationImpl IMPL = new ViewAnimationImplBase();

    private static final class ViewAnimationImplBase implements ViewAnimationImpl {
        @Override
        public Animator createCircularReveal(View view, int cx, int cy, float startRadius, float endRadius) {
            return ViewAnimationUtils.createCircularReveal(view, cx, cy, startRadius, endRadius);
        }
    }

    private interface ViewAnimationImpl {
        Animator createCircularReveal(View view, int x, int y, float startRadius, float endRadius);
    }
}
