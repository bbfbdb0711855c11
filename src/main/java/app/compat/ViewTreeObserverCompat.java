/*
 * Removes a global layout listener from a ViewTreeObserver by forwarding to
 * removeOnGlobalLayoutListener through a single static implementation.
 */
package app.compat;

import android.view.ViewTreeObserver;

public abstract class ViewTreeObserverCompat {

    /**
     * Pass an observer that is still alive, such as one freshly taken from the view; a
     * ViewTreeObserver that is no longer alive throws IllegalStateException.
     */
    public static void removeOnGlobalLayoutListener(final ViewTreeObserver viewTreeObserver,
                                                    final ViewTreeObserver.OnGlobalLayoutListener victim) {
        IMPL.removeOnGlobalLayoutListener(viewTreeObserver, victim);
    }

    private static final ViewTreeObserverImpl IMPL = new ViewTreeObserverImplBase();

    private static final class ViewTreeObserverImplBase implements ViewTreeObserverImpl {
        @Override
        public void removeOnGlobalLayoutListener(ViewTreeObserver viewTreeObserver,
                                                 ViewTreeObserver.OnGlobalLayoutListener victim) {
            viewTreeObserver.removeOnGlobalLayoutListener(victim);
        }
    }

    private interface ViewTreeObserverImpl {
        void removeOnGlobalLayoutListener(ViewTreeObserver viewTreeObserver,
                                          ViewTreeObserver.OnGlobalLayoutListener victim);
    }
}
