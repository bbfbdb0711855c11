/*
 * Static helper that binding code calls to set a TextView's text.
 */
package adapters;

import android.widget.TextView;

/**
 * Binding adapters shared by the bindings.
 */
public final class BindingAdapters {
    private BindingAdapters() {
    }

    public static void setText(TextView view, String text) {
        view.setText(text);
    }
}
