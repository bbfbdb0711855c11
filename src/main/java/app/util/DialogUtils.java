package app.util;

import android.app.Dialog;
import android.view.Window;

public abstract class DialogUtils {

    /**
     * Dismisses the dialog only if it is showing and its window is still attached to a window manager.
     *
     * @param dialog the dialog to dismiss
     */
    public static void dismissSafely(final Dialog dialog) {

        if (dialog != null && dialog.isShowing()) {

            final Window window = dialog.getWindow();

            // Dismissal is skipped when the dialog has no window or no window manager left.
            // Nothing is done then.
            if (window != null && window.getWindowManager() != null) {
                dialog.dismiss();
            }
        }
    }
}
