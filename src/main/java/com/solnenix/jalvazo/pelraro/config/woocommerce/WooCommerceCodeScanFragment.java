/*
 * Scans QR codes with the camera and takes a WooCommerce key and secret from the first code that
 * matches. The pair goes to the parent fragment and host activity, whichever of them implement
 * ScanCallback. The base camera fragment builds the camera source through createCameraSource,
 * which attaches a BarcodeProcessor. That processor ignores detections unless its detecting flag
 * is set: onStart and a visible hint turn it on, while onStop, a hidden hint, release and a
 * successful match turn it off. Matched credentials are posted to the main thread before the
 * callbacks run, and a camera callback resizes the preview and reports when its surface exists.
 */
package com.solnenix.jalvazo.pelraro.config.woocommerce;

import util.Logger;
import app.util.ToastHandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.barcode.BarcodeCameraFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.samples.vision.face.multitracker.ui.camera.CameraSource;
import com.google.android.gms.samples.vision.face.multitracker.ui.camera.CameraSourcePreview;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment for scanning woocommerce rest api authorization barcode.
 */
public final class WooCommerceCodeScanFragment extends BarcodeCameraFragment {
    /**
     * Implemented by the parent fragment, the activity or both; each implementer gets every
     * notification.
     */
    public interface ScanCallback {
        void onSurfaceReady();

        void onCredentials(String apiKey, String apiSecret);
    }

    /**
     * Bound to the main looper, so credential callbacks posted during detection run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BarcodeProcessor barcodeProcessor = new BarcodeProcessor();

    static void resizePreview(final View preview, final Size size) {
        applyPreviewLayout(preview, size);
    }

    private static void applyPreviewLayout(@NonNull final View preview, final Size size) {
        final float previewWidth;
        final float previewHeight;
        // In portrait the size's width and height are swapped so the aspect ratio matches the
        // upright view.
        if (preview.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            previewWidth = size.getHeight();
            previewHeight = size.getWidth();
        } else {
            previewWidth = size.getWidth();
            previewHeight = size.getHeight();
        }
        final float aspectRatio = previewWidth / previewHeight;
        // Fits the preview to the view's height, then scales it up to fill the width if it comes
        // out too narrow; the overflow is cropped. Example: a 1280x720 size in portrait gives a
        // ratio of 0.5625. A 1200x1920 view first gets width 1080, which is narrower than 1200, so
        // the ratio 1200/1080 scales the result to 1200x2133.
        int width = (int) (aspectRatio * preview.getHeight());
        int height = preview.getHeight();
        if (width < preview.getWidth()) {
            float ratio = preview.getWidth() / (float) width;
            width = preview.getWidth();
            height = (int) (ratio * height);
        }

        ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
        // New layout params are set only when the size changes, since each setLayoutParams call
        // asks for another layout pass.
        if (layoutParams == null || layoutParams.width != width || layoutParams.height != height) {
            preview.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        }
    }

    private final class CameraCallback implements CameraSourcePreview.Callback {
        @Override
        public void onPreviewSizeChanged() {
            final CameraSourcePreview preview = getCameraPreview();
            // The preview or its size can be null here, and then no resize happens.
            if (preview != null) {
                final Size size = preview.getPreviewSize();
                if (size != null) {
                    resizePreview(preview, size);
                }
            }
        }

        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            final Fragment fragment = getParentFragment();
            if (fragment instanceof ScanCallback) {
                ((ScanCallback) fragment).onSurfaceReady();
            }

            final FragmentActivity activity = getActivity();
            if (activity instanceof ScanCallback) {
                ((ScanCallback) activity).onSurfaceReady();
            }
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {

        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {

        }
    }

    void postCredentials(final String apiKey, final String apiSecret) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyCredentials(apiKey, apiSecret);
            }
        });
    }

    void notifyCredentials(final String apiKey, final String apiSecret) {
        final Fragment fragment = getParentFragment();
        if (fragment instanceof ScanCallback) {
            ((ScanCallback) fragment).onCredentials(apiKey, apiSecret);
        }

        final FragmentActivity activity = getActivity();
        if (activity instanceof ScanCallback) {
            ((ScanCallback) activity).onCredentials(apiKey, apiSecret);
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sendScreenView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Detection runs only while the fragment is started; onStop turns it off again.
        barcodeProcessor.start();
    }

    @Override
    public void onStop() {
        super.onStop();

        barcodeProcessor.stop();
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CameraSourcePreview cameraPreview = getCameraPreview();

        cameraPreview.setCallback(new CameraCallback());
    }

    private void sendScreenView() {
        final App app = (App) getActivity().getApplication();
        final Tracker tracker = app.getTracker();
        // The screen name is set on the shared tracker before sending, so later hits from the same
        // tracker also carry it.
        tracker.setScreenName("Widget Settings WooCommerce Log In BarCode");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Lets a pager turn scanning on or off as this page is shown or hidden, on top of the
        // start and stop calls.
        if (isVisibleToUser) {
            barcodeProcessor.start();
        } else {
            barcodeProcessor.stop();
        }
    }

    @Override
    protected CameraSourceResult createCameraSource(Size displaySize) {
        Context activity = getContext();
        // Without a Context no detector can be built, so an error result with a message resource
        // is returned instead.
        if (activity == null) {
            return new CameraSourceResult(R.string.msg_custom_app_info_not_available, false);
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            return new CameraSourceResult(R.string.msg_custom_app_info_not_available, false);
        }

        // A barcode detector is created to track QR codes (format 256)
        BarcodeDetector detector = new BarcodeDetector.Builder(context)
            .setBarcodeFormats(256)
            .build();
        // Detections from this detector go to barcodeProcessor, which acts on them only while
        // detecting is true.
        detector.setProcessor(barcodeProcessor);

        if (!detector.isOperational()) {
            Logger.warn("WooCommerceCodeScanFragment", "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only returns the current sticky low-storage broadcast,
            // which is non-null while storage is low.
            Intent hasLowStorage = ContextCompat
                .registerReceiver(context, null, lowFilter, ContextCompat.RECEIVER_EXPORTED);

            // If storage is not low, the code goes on and builds the camera source even though the
            // detector is not yet operational.
            if (hasLowStorage != null) {
                Logger.warn("WooCommerceCodeScanFragment", getString(R.string.msg_low_storage_error));

                return new CameraSourceResult(R.string.msg_low_storage_error, true);
            }
        }

        return new CameraSourceResult(new CameraSource.Builder(context, detector)
            .setFacing(0)
            .setFocusMode("continuous-video")
            .setRequestedPreviewSize(displaySize.getWidth(), displaySize.getHeight())
            .setRequestedFps(15f)
            .build());
    }

    private final class BarcodeProcessor implements Detector.Processor<Barcode> {
        /**
         * Matches the whole raw value: "ck_" and 40 lowercase hex digits, a vertical bar, then
         * "cs_" and 40 lowercase hex digits. Group 1 is the key and group 2 the secret.
         */
        private final Pattern pattern = Pattern.compile("^(ck_[0-9a-f]{40})\\|(cs_[0-9a-f]{40})$");
        private boolean detecting;

        private boolean matchCredentials(Barcode barcode) {
            final Matcher matcher = pattern.matcher(barcode.rawValue);
            if (matcher.matches()) {
                postCredentials(matcher.group(1), matcher.group(2));
                return true;
            }

            return false;
        }

        @Override
        public void receiveDetections(final Detector.Detections<Barcode> detections) {
            if (!detecting) {
                return;
            }
            final SparseArray<Barcode> barcodes = detections.getDetectedItems();
            // Walks the items by index, using keyAt because the array's keys need not be
            // contiguous, and stops at the first match.
            for (int i = barcodes.size() - 1; i >= 0; --i) {
                final Barcode barcode = barcodes.get(barcodes.keyAt(i));
                if (matchCredentials(barcode)) {
                    // Clearing the flag keeps later detections from sending the credentials again
                    // until start is called.
                    detecting = false;
                    return;
                }
            }
            // Each batch that holds codes but no match shows a toast, and this repeats while
            // detecting stays on.
            if (barcodes.size() != 0) {
                // Detected other code
                final Activity activity = getActivity();
                // Skips the toast when the fragment is detached or the activity is closing.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                final ToastHandler toastHandler = ToastHandler.getInstance(activity);
                toastHandler.showMessage(R.string.msg_wc_android_barcode_scan_not_recognized, Toast.LENGTH_SHORT);
            }
        }

        public void start() {
            detecting = true;
        }

        public void stop() {
            detecting = false;
        }

        @Override
        public void release() {
            detecting = false;
        }
    }
}
