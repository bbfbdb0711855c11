/*
 * Stand-in for the camera preview of the play-services-vision samples, which works only together
 * with the unserved play-services-vision library: only the members the app calls. start() starts
 * the source on the preview's surface and tells the callback that the surface and its size are there.
 */
package com.google.android.gms.samples.vision.face.multitracker.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSourcePreview extends FrameLayout {
    private final SurfaceView surfaceView;
    private Callback callback;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void start(CameraSource cameraSource) throws IOException {
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (cameraSource != null) {
            SurfaceHolder holder = surfaceView.getHolder();
            // The source starts at once, even if the surface does not exist yet, and the callback
            // hears of the surface right after; the sample's preview waits for surfaceCreated
            // before it starts.
            cameraSource.start(holder);
            if (callback != null) {
                callback.surfaceCreated(holder);
                callback.onPreviewSizeChanged();
            }
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
        cameraSource = null;
    }

    /** Size of the running preview; null while no camera preview runs. */
    public Size getPreviewSize() {
        return cameraSource == null ? null : cameraSource.getPreviewSize();
    }

    /** Surface events, plus a call once the preview size is known. */
    public interface Callback extends SurfaceHolder.Callback {
        void onPreviewSizeChanged();
    }
}
