/*
 * Stand-in for the camera source of the play-services-vision samples, which works only together
 * with the unserved play-services-vision library: only the members the app calls. It keeps the
 * requested settings. There is no camera here: the pictures a camera would take are supplied
 * through feed, and each goes as a frame to the detector of every started source.
 */
package com.google.android.gms.samples.vision.face.multitracker.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.List;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;

    private Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private String focusMode;
    private int requestedPreviewWidth;
    private int requestedPreviewHeight;
    private float requestedFps;

    /** The started sources, which the fed pictures reach. */
    private static final List<CameraSource> STARTED = new ArrayList<>();

    private CameraSource() {
    }

    /** The picture the camera sees now, handed as a frame to the detector of every started source. */
    public static void feed(Bitmap picture) {
        List<CameraSource> started;
        synchronized (STARTED) {
            started = new ArrayList<>(STARTED);
        }
        // Frames reach the detectors on the caller's thread, one after another, whereas the sample
        // feeds its detector from its own processing thread.
        for (CameraSource source : started) {
            source.detector.receiveFrame(new Frame.Builder().setBitmap(picture).build());
        }
    }

    /**
     * The holder is ignored and no camera is opened, unlike in the sample's start: starting only
     * enlists the source for feed, and a released source, whose detector is null, is never
     * enlisted.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) {
        synchronized (STARTED) {
            if (detector != null && !STARTED.contains(this)) {
                STARTED.add(this);
            }
        }
        return this;
    }

    public void stop() {
        synchronized (STARTED) {
            STARTED.remove(this);
        }
    }

    /** With no camera to choose from, the preview has the requested size. */
    public Size getPreviewSize() {
        return new Size(requestedPreviewWidth, requestedPreviewHeight);
    }

    /** Stops the source and drops the detector; the source can not be used afterwards. */
    public void release() {
        stop();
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
