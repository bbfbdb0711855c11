/*
 * Camera fragment that detects QR codes and reports what it reads to the hosting activity.
 * createCameraSource builds a Play services BarcodeDetector limited to QR_CODE, attaches the inner
 * BarcodeProcessor, and wraps the detector in a back-camera CameraSource. The processor forwards
 * detections only between onStart and onStop. Each raw value is posted to the main thread, where
 * it is passed to the ScanCallback that onAttach took from the host context.
 */
package com.solnenix.jalvazo.pelraro.config.codescanner;

import app.barcode.BarcodeCameraFragment;
import util.Logger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.samples.vision.face.multitracker.ui.camera.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.solnenix.jalvazo.R;

public class QRCodeScannerFragment extends BarcodeCameraFragment {

    private static final String TAG = "QRCodeScannerFragment";

    private final BarcodeProcessor processor;
    /**
     * Bound to the main looper, so the callback always runs on the UI thread whichever thread
     * delivers detections.
     */
    private final Handler handler;

    private ScanCallback callback;

    public QRCodeScannerFragment() {
        processor = new BarcodeProcessor();
        handler = new Handler(Looper.getMainLooper());
    }

    private final class BarcodeProcessor implements Detector.Processor<Barcode> {

        /**
         * Starts false, so detections are dropped until onStart enables the processor.
         */
        private boolean detecting;

        @Override
        public void release() {
            // Releasing the detector also stops forwarding.
            detecting = false;
        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            if (detecting) {
                SparseArray<Barcode> list = detections.getDetectedItems();
                // Frames with no barcode are skipped. SparseArray keeps its keys sorted ascending,
                // so keyAt(0) is the smallest key; with codes under keys 3 and 7 in one frame,
                // only the code under key 3 is reported.
                if (list != null && list.size() != 0) {
                    String code = list.get(list.keyAt(0)).rawValue;
                    Logger.debug(TAG, "QR Code value: " + code);
                    // Every frame containing a code posts a result while detecting is true, so the
                    // callback can be invoked more than once for one scan.
                    postResult(code);
                }
            }
        }

        public void enable() {
            detecting = true;
        }

        public void disable() {
            detecting = false;
        }
    }

    private void postResult(final String value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliverResult(value);
            }
        });
    }

    private void deliverResult(@NonNull String value) {
        callback.onCodeScanned(value);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ScanCallback. Otherwise attaching fails with a
            // ClassCastException naming the context.
            callback = (ScanCallback) context;
        } catch (ClassCastException exception) {
            throw new ClassCastException(context.toString() + " must implement Callback");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwarding is tied to the started state, so detections made while the fragment is
        // stopped are ignored.
        processor.enable();
    }

    @Override
    public void onStop() {
        super.onStop();
        processor.disable();
    }

    @NonNull
    @Override
    protected CameraSourceResult createCameraSource(@NonNull Size previewSize) {

        // Without a context, an error result carrying the dependencies string resource is returned
        // in place of a camera source.
        Context context = getContext();
        if (context == null) {
            return new CameraSourceResult(R.string.device_dependencies_cannot_be_downloaded, false);
        }

        // The detector and camera source are built on the application context, not the activity.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return new CameraSourceResult(R.string.device_dependencies_cannot_be_downloaded, false);
        }

        BarcodeDetector detector = new BarcodeDetector.Builder(appContext)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        detector.setProcessor(processor);

        if (!detector.isOperational()) {
            Logger.warn(TAG, "Detector dependencies are not yet available.");

            // Check for low storage. If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky low-storage broadcast, or
            // null if none is present. A non-null return therefore means storage is low at this
            // moment.
            boolean hasLowStorage = ContextCompat.registerReceiver(appContext, null, lowStorageFilter, ContextCompat.RECEIVER_EXPORTED) != null;
            if (hasLowStorage) {
                Logger.warn(TAG, getString(R.string.low_storage_error));
                return new CameraSourceResult(R.string.low_storage_error, true);
            }
        }

        // When storage is not low, a camera source is still built even though the detector is not
        // yet operational. It uses the back camera, continuous-video focus, the preview size
        // passed in and a requested 15 frames per second.
        CameraSource cameraSource = new CameraSource.Builder(appContext, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                .setRequestedPreviewSize(previewSize.getWidth(), previewSize.getHeight())
                .setRequestedFps(15.0f)
                .build();
        return new CameraSourceResult(cameraSource);
    }

    /**
     * Implemented by the hosting activity, which onAttach casts its context to.
     */
    interface ScanCallback {

        void onCodeScanned(@NonNull String data);

    }
}
