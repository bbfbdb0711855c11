/*
 * Hosts the QR scanner screen and hands a JSSQrObject back to the fragment that launched it. The
 * caller passes the object in through startForResult, and the activity shows QRCodeScannerFragment
 * in R.id.container. When the fragment reports a scanned string through ScanCallback, the string
 * is written into the object, which is returned with RESULT_OK. Back or the home button returns
 * the object unchanged with RESULT_CANCELED. The object survives recreation through the
 * saved-state bundle.
 */
package com.solnenix.jalvazo.pelraro.config.codescanner;

import app.util.FragmentNavigator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.web.WebSettings.JSSQrObject;
import com.solnenix.jalvazo.ui.BaseActivity;

public class QRCodeScannerActivity extends BaseActivity implements QRCodeScannerFragment.ScanCallback {

    /**
     * One key serves the launch extra, the result extra and the saved-state entry, so callers read
     * the returned object with this same constant.
     */
    public static final String EXTRA_QR_OBJECT = "QRCodeScannerActivity.EXTRA_QR_OBJECT";

    private static final String TAG_FRAGMENT_QR_SCANNER = "TAG_FRAGMENT_QR_SCANNER";

    @Nullable
    private JSSQrObject qrObject;

    /**
     * Builds a tagged spec for the scanner fragment and hands it to BaseActivity's
     * showSupportFragment to place in R.id.container.
     */
    private void showScannerFragment() {
        FragmentNavigator.FragmentSpec fragmentSpec = new FragmentNavigator.FragmentSpec.FragmentSpecBuilder()
                .setTag(TAG_FRAGMENT_QR_SCANNER)
                .setContainerId(R.id.container)
                .setFragmentClass(QRCodeScannerFragment.class)
                .build();
        showSupportFragment(fragmentSpec);
    }

    /**
     * Starts from the fragment, not its activity, so the result comes back to that fragment's
     * onActivityResult with the given requestCode.
     */
    public static void startForResult(@NonNull final Fragment fragment, @NonNull final JSSQrObject qrObject,
                                      final int requestCode) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, QRCodeScannerActivity.class);
        intent.putExtra(EXTRA_QR_OBJECT, qrObject);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Fails fast when the extra is missing, so every later step can rely on the object being set.
     */
    private void handleIntent(@NonNull final Intent intent) {
        final JSSQrObject qrObject = intent.getParcelableExtra(EXTRA_QR_OBJECT);
        if (qrObject == null) {
            throw new RuntimeException("EXTRA_QR_OBJECT is null or not supplied");
        }
        this.qrObject = qrObject;
    }

    @Override
    public void onCodeScanned(@NonNull String code) {
        // Stores the scanned text in the object passed in, and the caller reads it back from the
        // result extra.
        qrObject.setData(code);
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_QR_OBJECT, qrObject);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Nullable
    @Override
    public String getGAScreenName() {
        return "QR Code Scanner";
    }

    @Override
    public void onBackPressed() {
        // The canceled result still carries the object, so the caller gets its original data back.
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_QR_OBJECT, qrObject);
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_qr_code_scanner);
        // handleIntent runs first, so a missing launch extra throws even on restore; a saved
        // object then replaces the one from the intent.
        handleIntent(getIntent());

        if (savedState != null) {
            JSSQrObject qrObject = savedState.getParcelable(EXTRA_QR_OBJECT);
            if (qrObject != null) {
                this.qrObject = qrObject;
            }
        }

        showScannerFragment();
    }

    @Override
    protected void onNewIntent(@Nullable Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow follows the back path, so it also finishes with RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putParcelable(EXTRA_QR_OBJECT, qrObject);
    }
}
