/*
 * Stand-in for the camera source of the play-services-vision samples, which works only together
 * with the unserved play-services-vision library: only the members the app calls. It keeps the
 * requested settings; it opens no camera (see CameraSourcePreview.start).
 */
package com.google.android.gms.samples.vision.face.multitracker.ui.camera;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;

    private Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private String focusMode;
    private int requestedPreviewWidth;
    private int requestedPreviewHeight;
    private float requestedFps;

    private CameraSource() {
    }

    /** Drops the detector; the source can not be used afterwards. */
    public void release() {
        detector = null;
    }

    public static class Builder {
        private final CameraSource cameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            cameraSource.detector = detector;
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
