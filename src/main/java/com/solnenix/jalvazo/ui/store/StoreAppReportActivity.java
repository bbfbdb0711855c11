/*
 * Lets the user report a store app. start passes the app's package name as the content id. The
 * base report activity supplies the checked radio button, getReportReason turns it into the reason
 * key sent to the server, and sendReport posts the report for the signed-in account. A free-text
 * comment is required only for the "other" reason.
 */
package com.solnenix.jalvazo.ui.store;

import android.content.Context;
import android.content.Intent;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.model.web.ContentReport;
import com.solnenix.jalvazo.ui.ReportContentActivity;

import java.security.InvalidParameterException;
import java.security.cert.CertificateException;

/**
 * Store app reporting activity
 */
public class StoreAppReportActivity extends ReportContentActivity {

    public static void start(final Context context, final String packageName) {
        final Intent intent = new Intent(context, StoreAppReportActivity.class);
        intent.putExtra("BaseReportContent.EXTRA_CONTENT_ID", packageName);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_store_app;
    }

    @Override
    protected String getReportReason() {

        String reason;

        // Each of the five radio ids maps to a fixed lowercase reason key. Any other id throws
        // InvalidParameterException, which also propagates out of requiresFeedback because that
        // method calls this one.
        switch (getCheckedReasonId()) {
            case R.id.radio_rights_violation:
                reason = "rights_violation";
                break;
            case R.id.radio_sexual_content:
                reason = "sexual_content";
                break;
            case R.id.radio_abusive_content:
                reason = "abusive_content";
                break;
            case R.id.radio_does_nothing_useful:
                reason = "does_nothing_useful";
                break;
            case R.id.radio_other:
                reason = "other";
                break;
            default:
                throw new InvalidParameterException("Invalid radio button was checked");
        }

        return reason;
    }

    @Override
    protected boolean requiresFeedback() {
        return getReportReason().equalsIgnoreCase("other");
    }

    @Override
    protected RequestResult sendReport(final ContentReport contentReport, final String packageName)
            throws CertificateException {

        // Both the account and the package name are required; if either is missing the call fails
        // with a RuntimeException before any request is built.
        if (getAccountVO() == null || packageName == null) {
            throw new RuntimeException("Account or app can not be null");
        }

        // The report goes out with the shared default request factory for this activity, and the
        // request result is handed back to the base activity.
        return JalvaZoWeb.Store.reportApp(getApplicationContext(),
                ApiClientFactory.getInstance(this).getDefaultRequestFactory(),
                getAccountVO(), contentReport, packageName);
    }

    @Override
    public String getGAScreenName() {
        return "Report App";
    }
}
