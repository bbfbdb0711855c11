/*
 * Stand-in for the unserved play-services-vision library (com.google.android.gms:play-services-vision):
 * only the members the app calls. Each frame received is detected in this process (see
 * BarcodeDetector) and its detections go to the processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Detection runs in this process, so there is nothing to wait for. */
    public boolean isOperational() {
        return true;
    }

    public abstract SparseArray<T> detect(Frame frame);

    /** Detects the frame's items and hands them to the processor, if one is set. */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        // Without a processor the detections are dropped here, while the library's receiveFrame
        // throws IllegalStateException.
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
