/*
 * Sets a view's background drawable through one static implementation that calls
 * View.setBackground directly.
 */
package app.compat;

import android.graphics.drawable.Drawable;
import android.view.View;

public abstract class ViewBackgroundCompat {

    /**
     * Whatever background the view showed before is replaced, since View.setBackground swaps in
     * the given drawable.
     */
    public static void setBackground(final View view,
                                     final Drawable background) {
        IMPL.setBackground(view, background);
    }

    private static final ViewBackgroundImpl IMPL = new ViewBackgroundImplBase();

    private static final class ViewBackgroundImplBase implements ViewBackgroundImpl {
        @Override
        public void setBackground(View view, Drawable background) {
            view.setBackground(background);
        }
    }

    private interface ViewBackgroundImpl {
        void setBackground(View view, Drawable background);
    }
}
