/*
 * Shows a live camera preview for barcode scanning once Google Play services and the camera
 * permission are in place, and switches a ViewAnimator between the preview, a Play services status
 * page, a permission page and an error page. After the first layout pass, a one-shot listener
 * checks the permission. onResume also checks Play services, and on success re-checks the
 * permission. Once the permission is granted and the preview has a nonzero size, startCameraFlow
 * asks the subclass's createCameraSource for a source sized from the preview, keeps it, and
 * startCameraPreview starts it. onPause stops the preview and onDestroy releases the source.
 */
package app.barcode;

import app.compat.ViewTreeObserverCompat;

import app.util.ViewUtils;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.BaseFragment;

import android.Manifest;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.core.content.PermissionChecker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.samples.vision.face.multitracker.ui.camera.CameraSource;
import com.google.android.gms.samples.vision.face.multitracker.ui.camera.CameraSourcePreview;

import java.io.IOException;

public abstract class BarcodeCameraFragment extends BaseFragment {
    private CameraSourcePreview cameraPreview;
    private CameraSource cameraSource;
    private View retryButton;
    private View resolveButton;
    private TextView statusText;
    private TextView errorText;
    private ViewAnimator statusAnimator;
    /**
     * Set by each permission check; startCameraPreview will not start anything while it is false.
     */
    private boolean cameraPermitted;
    /**
     * Becomes true on the first request, so later denials show the permission page instead of
     * asking the system again.
     */
    private boolean permissionRequested;
    /**
     * Last result from GoogleApiAvailability, kept so the resolve button can open the dialog for
     * that same status.
     */
    private int playServicesStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_barcode_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusAnimator = view.findViewById(R.id.animator);
        // The preview has no size until layout, so the first permission check and camera setup
        // wait for this listener.
        statusAnimator.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        statusText = view.findViewById(R.id.text_status);
        resolveButton = view.findViewById(R.id.btn_resolve);
        resolveButton.setOnClickListener(clickListener);
        cameraPreview = view.findViewById(R.id.cameraPreview);
        view.findViewById(R.id.btn_permit).setOnClickListener(clickListener);
        errorText = view.findViewById(R.id.text_error);
        retryButton = view.findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(clickListener);
    }

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed at once so the check runs after the first layout only, not on every later
            // one.
            ViewTreeObserverCompat.removeOnGlobalLayoutListener(statusAnimator.getViewTreeObserver(), this);
            refreshCameraPermission();
        }
    };
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_retry:
                    checkPlayServicesStatus(getActivity());
                    break;
                case R.id.btn_resolve:
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        // The status passed is the one saved by the last checkPlayServicesStatus
                        // call, with 1 as the dialog's request code.
                        GoogleApiAvailability.getInstance().getErrorDialog(activity, playServicesStatus, 1).show();
                    }
                    break;
                case R.id.btn_permit:
                    requestCameraPermission();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the preview may still be unsized, so startCameraFlow does no setup
        // here and the layout listener does it later; after a pause, startCameraPreview restarts
        // the kept source.
        checkPlayServicesStatus(getActivity());
        startCameraPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the preview stops; the source is kept so onResume can restart it without building a
        // new one.
        cameraPreview.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    // Animator children: 0 preview, 1 Play Services status, 2 permission, 3 error
    private void checkPlayServicesStatus(Activity activity) {
        // A result not matched by any case below leaves the animator on whatever page it already
        // shows.
        playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        switch (playServicesStatus) {
            case ConnectionResult.SUCCESS:
                retryPermissionCheck();
                break;
            case ConnectionResult.SERVICE_MISSING:
                statusText.setText(R.string.google_play_services_missing);
                resolveButton.setVisibility(View.VISIBLE);
                ViewUtils.setDisplayedChildIfChanged(statusAnimator, 1);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                statusText.setText(R.string.google_play_services_update_required);
                resolveButton.setVisibility(View.VISIBLE);
                ViewUtils.setDisplayedChildIfChanged(statusAnimator, 1);
                break;
            case ConnectionResult.SERVICE_DISABLED:
                statusText.setText(R.string.google_play_services_disabled);
                resolveButton.setVisibility(View.VISIBLE);
                ViewUtils.setDisplayedChildIfChanged(statusAnimator, 1);
                break;
            case ConnectionResult.SERVICE_INVALID:
                statusText.setText(R.string.google_play_services_invalid);
                resolveButton.setVisibility(View.VISIBLE);
                ViewUtils.setDisplayedChildIfChanged(statusAnimator, 1);
                break;
            case ConnectionResult.SERVICE_UPDATING:
                statusText.setText(R.string.google_play_services_updating);
                // Play services is updating itself, so there is nothing for the user to resolve
                // and the button is hidden.
                resolveButton.setVisibility(View.GONE);
                ViewUtils.setDisplayedChildIfChanged(statusAnimator, 1);
                break;
        }
    }

    private void refreshCameraPermission() {
        // Queried again on each call, since the permission can change while the fragment is
        // paused.
        cameraPermitted = PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED;
        if (cameraPermitted) {
            startCameraFlow();
        } else {
            onCameraPermissionDenied();
        }
    }

    private void retryPermissionCheck() {
        refreshCameraPermission();
    }

    private void onCameraPermissionDenied() {
        cameraPermitted = false;
        // The first denial asks the system; once a request has been made, the permission page with
        // its permit button is shown instead.
        if (!permissionRequested) {
            requestCameraPermission();
        } else {
            ViewUtils.setDisplayedChildIfChanged(statusAnimator, 2);
        }
    }

    private void startCameraFlow() {
        cameraPermitted = true;
        if (cameraPreview != null) {
            // Zero width or height means layout has not happened yet and the call does nothing;
            // the check also keeps the scaling below from dividing by a zero width.
            if (cameraPreview.getWidth() != 0 && cameraPreview.getHeight() != 0) {
                // An existing source is reused, so only the first successful call builds one.
                if (cameraSource == null) {
                    int width = cameraPreview.getWidth();
                    int height = cameraPreview.getHeight();
                    int maxSizePx = 1000000;

                    // Clamp overly large sizes and scale up narrow previews to a width of 1600
                    if (width > maxSizePx) {
                        width = maxSizePx;
                    } else if (width < 1600) {
                        // Example: a 1080 by 1920 preview becomes 1600 by 2844, since 1920 times
                        // 1600/1080 is about 2844.4 and the cast drops the fraction, keeping the
                        // aspect ratio.
                        height = (int) (height * (1600f / width));
                        width = 1600;
                    }
                    if (height > maxSizePx) {
                        height = maxSizePx;
                    }

                    boolean isPortraitMode = cameraPreview.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                    // In portrait, the 1600 by 2844 example above is requested as Size(2844,
                    // 1600).
                    Size cameraSize = isPortraitMode ? new Size(height, width) : new Size(width, height); // do rotation for portrait orientation

                    CameraSourceResult cameraSourceResult = createCameraSource(cameraSize);
                    CameraSource source = cameraSourceResult.cameraSource;
                    // A null source means the subclass reported a failure: the error page shows
                    // its message resource and, if allowed, a retry button. cameraSource stays
                    // null, so the next call tries again.
                    if (source == null) {
                        errorText.setText(cameraSourceResult.errorMessage);
                        retryButton.setVisibility(cameraSourceResult.showRetry ? View.VISIBLE : View.GONE);

                        ViewUtils.setDisplayedChildIfChanged(statusAnimator, 3);
                        return;
                    }
                    cameraSource = source;
                }
                // Runs both for a newly built source and for one kept from an earlier call.
                startCameraPreview();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2 is the code passed by requestCameraPermission; results for other codes are ignored
        // here.
        if (requestCode == 2) {
            // The result arrays are not read; the permission is queried again directly.
            if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED) {
                startCameraFlow();
            } else {
                onCameraPermissionDenied();
            }
        }
    }

    private void requestCameraPermission() {
        permissionRequested = true;
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        // The answer arrives in onRequestPermissionsResult with this same code.
        requestPermissions(permissions, 2);
    }

    private void startCameraPreview() {
        // Covers onResume running before any permission check has passed, or after a denial.
        if (!cameraPermitted) {
            Log.i("BarCodeFragment", "Camera permission is not yet granted");
            return;
        }

        if (cameraSource != null) {
            try {
                cameraPreview.start(cameraSource);
                ViewUtils.setDisplayedChildIfChanged(statusAnimator, 0);
            } catch (IOException e) {
                Log.e("BarCodeFragment", "Unable to startFlow camera source.", e);
                // Released and cleared so the next startCameraFlow builds a new source instead of
                // reusing the failed one.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    protected final CameraSourcePreview getCameraPreview() {
        return cameraPreview;
    }

    /**
     * Subclasses build the source for the requested size and return either the source or an error
     * message resource with a retry flag.
     */
    protected abstract CameraSourceResult createCameraSource(Size cameraSize);

    /**
     * The first constructor marks success; the second leaves cameraSource null, which
     * startCameraFlow reads as failure.
     */
    public static final class CameraSourceResult {
        public CameraSourceResult(CameraSource cameraSource) {
            this.cameraSource = cameraSource;
        }

        public CameraSourceResult(int errorMessage, boolean showRetry) {
            this.errorMessage = errorMessage;
            this.showRetry = showRetry;
        }

        CameraSource cameraSource;
        int errorMessage;
        boolean showRetry;
    }
}
