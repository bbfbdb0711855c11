/*
 * Report screen shell: subclasses give the layout, the reason, whether feedback text is required
 * and the network call. The report button either opens a feedback editor or submits at once;
 * submitting switches the animator to child 1, builds a ContentReport and runs ReportIconTask on
 * the thread pool. Its result restores child 0 and shows a toast, and a success also finishes the
 * activity.
 */
package com.solnenix.jalvazo.ui;

import util.Logger;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.pelraro.config.preference.TextValuePreference;
import com.solnenix.jalvazo.model.web.ContentReport;

import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;

public abstract class ReportContentActivity extends BaseAccountActivity {
    /**
     * Child 1 is shown while a report is in flight, and child 0 again when the task delivers its
     * result.
     */
    private ViewAnimator animator;
    private RadioGroup reasonGroup;
    private ReportIconTask reportTask;

    /**
     * Called on the background thread; a CertificateException becomes an error result instead of
     * propagating.
     */
    protected abstract RequestResult sendReport(ContentReport report, @Nullable String contentId)
            throws CertificateException;

    protected abstract @LayoutRes
    int getLayoutId();

    protected abstract boolean requiresFeedback();

    protected abstract String getReportReason();

    /**
     * RadioGroup gives -1 when no reason is checked.
     */
    protected int getCheckedReasonId() {
        return reasonGroup.getCheckedRadioButtonId();
    }

    protected void submitReport(@Nullable String feedback) {
        ViewUtils.setDisplayedChildIfChanged(animator, 1);
        final ContentReport report = new ContentReport();
        report.setReason(getReportReason());
        // Null or empty feedback leaves the report's feedback unset.
        if (feedback != null && !feedback.isEmpty()) {
            report.setFeedback(feedback);
        }
        startReportTask(report);
    }

    protected void showFeedbackEditor() {
        // Text between 1 and 256 characters; only the positive button submits, and the other three
        // callbacks do nothing.
        TextValuePreference editor = new TextValuePreference(this);
        editor.setValidationType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editor.setMinLength(1);
        editor.setMaxLength(256);
        editor.setHint(getString(R.string.REPORT_FEEDBACK));
        editor.setEditorTitle(getString(R.string.REPORT_FEEDBACK));
        editor.setEditorListener(new BasePreference.DialogPreference2.EditorListener<String>() {
            @Override
            public void onPositive(BasePreference.DialogPreference2 preference, String newValue) {
                handlePositive(preference, newValue);
            }

            @Override
            public void onNegative(BasePreference.DialogPreference2 preference, String newValue) {
                handleNegative(preference, newValue);
            }

            @Override
            public void onNeutral(BasePreference.DialogPreference2 preference, String newValue) {
                handleNeutral(preference, newValue);
            }

            @Override
            public void onCancel2(BasePreference.DialogPreference2 preference, String newValue) {
                handleCancel(preference, newValue);
            }

            public void handlePositive(BasePreference.DialogPreference2 preference, String newValue) {
                submitReport(newValue);
            }

            public void handleNegative(BasePreference.DialogPreference2 preference, String newValue) {
            }

            public void handleNeutral(BasePreference.DialogPreference2 preference, String newValue) {
            }

            public void handleCancel(BasePreference.DialogPreference2 preference, String newValue) {
            }
        });

        editor.edit();
    }

    private void cancelReportTask() {
        // cancel(true) also interrupts the worker; a cancelled AsyncTask does not get
        // onPostExecute, so its result is never applied.
        if (reportTask != null && reportTask.getStatus() != AsyncTask.Status.FINISHED) {
            reportTask.cancel(true);
        }
    }

    private void startReportTask(ContentReport report) {
        // At most one report task runs; starting another cancels the previous one first.
        cancelReportTask();
        // Without an account no task is created.
        if (getAccountVO() != null) {
            final Intent intent = getIntent();
            // The content id extra may be absent; it is passed on as null.
            final String contentId = intent.getStringExtra("BaseReportContent.EXTRA_CONTENT_ID");
            reportTask = new ReportIconTask(this, report, contentId);
            // Runs on the thread pool rather than AsyncTask's default serial executor.
            reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        reasonGroup = findViewById(R.id.reason_group);
        animator = findViewById(R.id.viewanimator);

        findViewById(R.id.report_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requiresFeedback()) {
                    showFeedbackEditor();
                } else {
                    submitReport(null);
                }
            }
        });
    }

    /**
     * Sends the content report in the background
     */
    private static final class ReportIconTask extends AsyncTask<Void, Void, RequestResult<String>> {
        private final String TAG = "ReportIconTask";
        private final ContentReport report;
        @Nullable
        private final String contentId;

        /**
         * Weak so a pending task does not keep a destroyed activity reachable.
         */
        private WeakReference<ReportContentActivity> activityRef;

        ReportIconTask(ReportContentActivity activity, ContentReport report, @Nullable String contentId) {
            this.activityRef = new WeakReference<>(activity);
            this.report = report;
            this.contentId = contentId;
        }

        @Override
        protected RequestResult<String> doInBackground(Void... params) {
            return executeReport(params);
        }

        protected RequestResult<String> executeReport(Void... params) {
            // Renames the worker thread to the tag.
            Thread.currentThread().setName(TAG);
            try {
                final ReportContentActivity activity = activityRef.get();
                // If the activity is gone or finishing, no request is sent and a result with an
                // empty string comes back; onReportResult then finds no usable activity and does
                // nothing.
                if (activity != null && !activity.isFinishing()) {
                    return activity.sendReport(report, contentId);
                } else {
                    return new RequestResult<>("");
                }
            } catch (CertificateException e) {
                // Only CertificateException is turned into a result; other exceptions escape
                // doInBackground.
                return new RequestResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(RequestResult<String> requestResult) {
            onReportResult(requestResult);
        }

        protected void onReportResult(RequestResult<String> requestResult) {
            final ReportContentActivity activity = activityRef.get();
            // Skipped if the activity is gone or finishing; on failure the activity stays open on
            // child 0 so the user can try again.
            if (activity != null && !activity.isFinishing()) {
                ViewUtils.setDisplayedChildIfChanged(getAnimator(activity), 0);
                if (requestResult.exception != null) {
                    Logger.info(TAG, requestResult.exception.getLocalizedMessage());
                    ToastHelper.getInstance().showToast(activity, R.string.REPORT_ERROR_HAPPENED, Toast.LENGTH_SHORT);
                } else {
                    Logger.info(TAG, requestResult.result);
                    ToastHelper.getInstance().showToast(activity, R.string.REPORT_THANKS_FOR_REPORT, Toast.LENGTH_SHORT);
                    activity.finish();
                }
            }
        }
    }

    /**
     * Static accessor for the animator, used by the static nested task.
     */
    static ViewAnimator getAnimator(ReportContentActivity activity) {
        return activity.animator;
    }
}
