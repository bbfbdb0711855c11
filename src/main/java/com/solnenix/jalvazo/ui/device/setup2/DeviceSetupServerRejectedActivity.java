/*
 * Error screen for a device setup that the server rejected. It shows the same clickable support
 * message and device-list support flow as the server-error screen, under its own loader id and
 * layout. onCreate registers SupportHelper, lets the base class read the launching intent, and
 * builds the linked message. It then starts a loader whose cursor feeds the helper's topics.
 * onDestroy undoes the registration and destroys the loader, and onNewIntent passes later intents
 * to handleIntent.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import app.util.LoaderUtils;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.helpers.SupportHelper;
import com.solnenix.jalvazo.ui.DeviceListLoader;
import com.solnenix.jalvazo.ui.widget.ProgressButton;
import settings.AppSettings;

public final class DeviceSetupServerRejectedActivity extends BaseDeviceSetupErrorActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Kept for the activity's lifetime so registration and unregistration use the same object.
     */
    private final SupportHelper supportHelper = new SupportHelper();

    private ProgressButton progressButton;

    /**
     * Relies on progressButton having been found in onCreate; calling it earlier would find the
     * field unset.
     */
    @Override
    protected void setLoading(boolean loading) {
        progressButton.setRefreshing(loading);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Any loader id other than this screen's is ignored.
        switch (loader.getId()) {
            case R.id.loader_device_setup_error_server_rejected:
                supportHelper.setTopicsFromCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public String getGAScreenName() {
        return "Device Setup Error Server Rejected";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerLifecycleCallbacks(supportHelper);

        Intent intent = getIntent();
        handleIntent(intent);

        setContentView(R.layout.activity_device_setup_server_rejected);

        progressButton = (ProgressButton) findViewById(R.id.progressButton);

        Resources resources = getResources();
        String supportInfo = resources.getString(R.string.device_setup_error_server_support_info);
        // The formatted template receives the support phrase as its argument, which is why the
        // phrase can be searched for afterwards.
        String supportFormatted = resources.getString(R.string.device_setup_error_server_support_info_formatted, supportInfo);
        SpannableString spannable = new SpannableString(supportFormatted);
        // Searching from the end links the last match. For "X then X" only the second X becomes
        // clickable. When the phrase is absent (-1) no span is set.
        int indexOf = supportFormatted.lastIndexOf(supportInfo);
        if (indexOf != -1) {
            spannable.setSpan(new URLSpan("http://vendor.example") {
                @Override
                public void onClick(View widget) {
                    // Overridden so a tap shows the support helper, without confirmation, rather
                    // than opening a link.
                    supportHelper.setConfirmationAndShow(false);
                }
            }, indexOf, indexOf + supportInfo.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        TextView supportInfoTextView = (TextView) findViewById(R.id.supportInfoTextView);
        supportInfoTextView.setText(spannable);
        // Needed for the span to receive taps at all.
        supportInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());

        LoaderUtils.initLoader(getLoaderManager(), R.id.loader_device_setup_error_server_rejected, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        switch (i) {
            // Returns a device-list loader for the stored account id; unknown ids yield null.
            case R.id.loader_device_setup_error_server_rejected: return new DeviceListLoader(this, AppSettings.getInstance(this).getAccountId());
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterLifecycleCallbacks(supportHelper);

        // Destroys the loader only if it exists, so teardown works even if it was never started.
        LoaderUtils.destroyLoaderIfExists(getLoaderManager(), R.id.loader_device_setup_error_server_rejected);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }
}
