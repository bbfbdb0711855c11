/*
 * Stand-in for the camera preview of the play-services-vision samples, which works only together
 * with the unserved play-services-vision library: only the members the app calls. start() fails
 * with an IOException, as the sample does when the camera can not be started.
 */
package com.google.android.gms.samples.vision.face.multitracker.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSourcePreview extends FrameLayout {
    private Callback callback;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void start(CameraSource cameraSource) throws IOException {
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        throw new IOException("Camera preview needs the play-services-vision library, which is not available");
    }

    public void stop() {
        cameraSource = null;
    }

    /** Size of the running preview; null while no camera preview runs. */
    public Size getPreviewSize() {
        return null;
    }

    /** Surface events, plus a call once the preview size is known. */
    public interface Callback extends SurfaceHolder.Callback {
        void onPreviewSizeChanged();
    }
}
