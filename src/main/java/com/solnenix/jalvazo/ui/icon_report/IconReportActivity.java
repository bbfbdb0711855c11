/*
 * Icon-specific variant of the report screen. It supplies the layout, maps the checked radio
 * button to a reason code, and asks for free-text feedback only for the "other" reason. It sends
 * the report with JalvaZoWeb.Icons.reportIcon for the current account, and start opens it with the
 * content id as an extra.
 */
package com.solnenix.jalvazo.ui.icon_report;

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

public class IconReportActivity extends ReportContentActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_icon_report;
    }

    @Override
    protected String getReportReason() {
        int checkedId = getCheckedReasonId();
        switch (checkedId) {
            case R.id.report_reason_abusive_content:
                return "abusive_content";
            case R.id.report_reason_inappropriate_for_children:
                return "inappropriate_for_children";
            case R.id.report_reason_rights_violation:
                return "rights_violation";
            case R.id.report_reason_other:
                return "other";
            default:
                // Reached when no listed reason is checked; requiresFeedback calls this method
                // too, so it throws in that case as well.
                throw new InvalidParameterException("Invalid radio button was checked");
        }
    }

    @Override
    protected boolean requiresFeedback() {
        return getReportReason().equalsIgnoreCase("other");
    }

    @Override
    protected RequestResult sendReport(ContentReport report, String contentId) throws CertificateException {
        if (getAccountVO() == null) {
            throw new RuntimeException("Account can not be null");
        }

        // contentId must be a decimal number: Long.valueOf turns "42" into 42 and throws
        // NumberFormatException for text such as "abc".
        return JalvaZoWeb.Icons.reportIcon(getApplicationContext(),
                ApiClientFactory.getInstance(this).getDefaultRequestFactory(),
                getAccountVO(),
                report,
                Long.valueOf(contentId));
    }

    public static void start(Context context, String contentId) {
        Intent intent = new Intent(context, IconReportActivity.class);
        // The extra key is a literal string, so any reader of the content id must use the
        // identical key.
        intent.putExtra("BaseReportContent.EXTRA_CONTENT_ID", contentId);
        context.startActivity(intent);
    }

    @Override
    public String getGAScreenName() {
        return "ICON_REPORT";
    }
}
