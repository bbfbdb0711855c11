/*
 * Stand-in for the unserved play-services-vision library (com.google.android.gms:play-services-vision):
 * only the members the app calls. Without the library's native detection engine no detector is
 * operational, so no detections are ever delivered.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** The detection engine comes with the unserved library, so it is never available here. */
    public boolean isOperational() {
        return false;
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
