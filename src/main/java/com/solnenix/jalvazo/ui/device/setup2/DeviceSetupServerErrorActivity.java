/*
 * Error screen shown when device setup cannot reach the server. It offers a support link and loads
 * the account's device list for the support helper. onCreate registers SupportHelper for lifecycle
 * callbacks and hands the launching intent to the base class's handleIntent. It then makes the
 * support phrase inside the formatted message clickable, opening the helper rather than a browser,
 * and starts a device-list loader. onLoadFinished passes that loader's cursor to SupportHelper as
 * topics. onDestroy unregisters the helper and destroys the loader, and onNewIntent re-runs
 * handleIntent for a reused instance.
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

public final class DeviceSetupServerErrorActivity extends BaseDeviceSetupErrorActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * One instance for the activity's life, so the same object is registered in onCreate and
     * unregistered in onDestroy.
     */
    private final SupportHelper supportHelper = new SupportHelper();

    private ProgressButton progressButton;

    /**
     * progressButton is only assigned in onCreate after setContentView, so this must not run
     * before that point.
     */
    @Override
    protected void setLoading(boolean loading) {
        progressButton.setRefreshing(loading);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only this screen's loader id is handled; a cursor from any other loader is ignored.
        switch (loader.getId()) {
            case R.id.loader_device_setup_error_server:
                supportHelper.setTopicsFromCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public String getGAScreenName() {
        return "Device Setup Error Connecting to Server";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerLifecycleCallbacks(supportHelper);

        Intent intent = getIntent();
        handleIntent(intent);

        setContentView(R.layout.activity_device_setup_server_error);

        progressButton = (ProgressButton) findViewById(R.id.progressButton);

        Resources resources = getResources();
        String supportInfo = resources.getString(R.string.device_setup_error_server_support_info);
        // The plain support phrase is substituted into the formatted template, so it appears
        // inside the full message.
        String supportFormatted = resources.getString(R.string.device_setup_error_server_support_info_formatted, supportInfo);
        SpannableString spannable = new SpannableString(supportFormatted);
        // lastIndexOf picks the final occurrence. If the message is "A X B X", only the second X
        // is linked. If a translation omits the phrase, indexOf is -1 and the text stays plain.
        int indexOf = supportFormatted.lastIndexOf(supportInfo);
        if (indexOf != -1) {
            spannable.setSpan(new URLSpan("http://vendor.example") {
                @Override
                public void onClick(View widget) {
                    // Overriding onClick replaces the URL handling, so tapping opens the support
                    // helper without a confirmation step.
                    supportHelper.setConfirmationAndShow(false);
                }
            }, indexOf, indexOf + supportInfo.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        TextView supportInfoTextView = (TextView) findViewById(R.id.supportInfoTextView);
        supportInfoTextView.setText(spannable);
        // Without LinkMovementMethod the TextView would not pass taps to the span.
        supportInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());

        LoaderUtils.initLoader(getLoaderManager(), R.id.loader_device_setup_error_server, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        switch (i) {
            // Loads devices for the stored account id; any other loader id gets null.
            case R.id.loader_device_setup_error_server: return new DeviceListLoader(this, AppSettings.getInstance(this).getAccountId());
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterLifecycleCallbacks(supportHelper);

        LoaderUtils.destroyLoaderIfExists(getLoaderManager(), R.id.loader_device_setup_error_server);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }
}
