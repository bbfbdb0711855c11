/*
 * Static binding adapters that show or hide views and load image URLs.
 */
package bindings;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.solnenix.jalvazo.ui.widget.SimpleDraweeView2;

/**
 * View binding adapters of the device-flow bindings.
 */
public final class AppFiguresAuthPreference {
    private AppFiguresAuthPreference() {
    }

    public static void setVisible(View view, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view takes no space in the layout.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** An empty url clears the image. */
    public static void setImageUrl(SimpleDraweeView2 view, String url) {
        view.setControllerFromUri(TextUtils.isEmpty(url) ? null : Uri.parse(url), null);
    }
}
