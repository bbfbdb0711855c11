/*
 * Reports whether an ImageView clips its content to its padding, routing the call through a single
 * static implementation that wraps ImageView.getCropToPadding.
 */
package app.compat;

import android.widget.ImageView;

public abstract class ImageViewCompat {

    public static boolean isCropToPadding(final ImageView view) {
        return IMPL.isCropToPadding(view);
    }

    private static final ImageViewImpl IMPL = new ImageViewImplBase();

    private static final class ImageViewImplBase implements ImageViewImpl {
        @Override
        public boolean isCropToPadding(ImageView view) {
            return view.getCropToPadding();
        }
    }

    private interface ImageViewImpl {
        boolean isCropToPadding(ImageView view);
    }
}
