/*
 * A dialog that renames an existing icon, prefilled with its current name. The positive button
 * validates the typed name, then UpdateTask sends an edit carrying only the new name through
 * publishEditedIcon with the icon's id. Progress and the outcome go to a
 * PublishIconDialog.ResultCallback, and the dialog dismisses once the task finishes.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import app.util.ToastHelper;
import app.util.ViewUtils;

import input.RegexInputFilter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;

import com.google.api.client.http.HttpRequestFactory;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult2;
import com.solnenix.jalvazo.pelraro.config.icon.Base64IconInfo;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.IconInfo;

import java.security.cert.CertificateException;

public final class UpdateIconDialog extends AlertDialog implements DialogInterface.OnShowListener,
        DialogInterface.OnCancelListener {
    private final AccountVO account;
    private final IconInfo icon;
    private final PublishIconDialog.ResultCallback callback;
    private final InputMethodManager inputMethodManager;
    /**
     * Holds the UpdateTask in flight, so cancelTask can stop an earlier request before a new one
     * starts.
     */
    private UpdateTask publishTask;
    private ViewAnimator animator;
    private EditText nameInput;

    public UpdateIconDialog(Context context, AccountVO account, PublishIconDialog.ResultCallback callback, IconInfo icon) {
        super(context);

        this.account = account;
        this.icon = icon;

        this.callback = callback;

        inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        final LayoutInflater inflater = LayoutInflater.from(context);

        setTitle(R.string.title_fragment_icon_rename);
        // Null listeners here let onShow install a plain click listener on the positive button, so
        // a rejected name keeps the dialog open.
        setButton(BUTTON_POSITIVE, context.getText(R.string.action_rename), (DialogInterface.OnClickListener) null);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);

        setView(createView(inflater));
        setOnShowListener(this);
        setOnCancelListener(this);
    }

    private void cancelTask() {
        if (publishTask != null && publishTask.getStatus() != AsyncTask.Status.FINISHED) {
            publishTask.cancel(true);
        }
    }

    /**
     * This method does not cancel an earlier task itself; validateAndSubmit calls cancelTask
     * before it.
     */
    private void startTask(String name) {
        publishTask = new UpdateTask(name);
        publishTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private View createView(LayoutInflater inflater) {
        final View view = inflater.inflate(R.layout.dialog_icon_rename, null);

        animator = view.findViewById(R.id.animator);
        nameInput = view.findViewById(R.id.name_input);

        // The current name is appended before the filter is added, so the filter applies only to
        // later edits.
        nameInput.append(icon.getName());

        ViewUtils.addFilter(nameInput, new RegexInputFilter("[0-9A-Za-z\\s\\-]"));
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    inputMethodManager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
                    getWindow()
                            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
        });

        return view;
    }

    /**
     * The same two checks as the publish dialog apply: a raw length of at least 2, then a trimmed
     * length of at least 2. For example, " x" passes the first check and fails the second.
     */
    private void validateAndSubmit(CharSequence name) {
        if (name.length() < 2) {
            ToastHelper.getInstance().showToast(getContext().getApplicationContext(), R.string.toast_icon_name_invalid,
                    Toast.LENGTH_SHORT);
            return;
        }
        final String validatedName = name.toString().trim();
        if (validatedName.length() < 2) {
            ToastHelper.getInstance().showToast(getContext().getApplicationContext(), R.string.toast_icon_name_invalid,
                    Toast.LENGTH_SHORT);
            return;
        }

        inputMethodManager.hideSoftInputFromWindow(nameInput.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
        getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
        ViewUtils.setDisplayedChildIfChanged(animator, 1);

        // Cancelling is turned off before the request starts, so a back press cannot report
        // onCancelled during the rename. onStarted is called before the task is queued.
        setCancelable(false);
        cancelTask();

        callback.onStarted();
        startTask(validatedName);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        callback.onCancelled();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Clearing focus first forces a focus change, so the focus listener shows the keyboard.
        nameInput.clearFocus();
        nameInput.requestFocus();

        getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        validateAndSubmit(nameInput.getText());
                    }
                });
    }


    private final class UpdateTask
            extends AsyncTask<Void, Void, RequestResult2<Base64IconInfo>> {
        private final String iconName;


        public UpdateTask(String iconName) {
            this.iconName = iconName;
        }

        @Override
        protected RequestResult2<Base64IconInfo> doInBackground(Void... unused) {
            return renameIcon(unused);
        }

        @Override
        protected void onPostExecute(RequestResult2<Base64IconInfo> result) {
            onRenamed(result);
        }

        /**
         * A certificate failure is returned as the result's exception instead of being thrown from
         * the worker thread.
         */
        protected RequestResult2<Base64IconInfo> renameIcon(Void... unused) {
            final HttpRequestFactory requestFactory;
            try {
                requestFactory = ApiClientFactory.getInstance(getContext()).getDefaultRequestFactory();
            } catch (CertificateException e) {
                return new RequestResult2<>(e);
            }

            // Only the name is set on the request, so the edit carries no body or category.
            final PublishIcon publishIcon = new PublishIcon();
            publishIcon.setName(iconName);

            return JalvaZoWeb.Icons
                    .publishEditedIcon(getContext().getApplicationContext(), requestFactory,
                            account, publishIcon,
                            icon.getId());

        }

        /**
         * The callback receives the result before dismiss; dismissing does not trigger onCancel.
         */
        protected void onRenamed(RequestResult2<Base64IconInfo> result) {
            callback.onPublished(result);
            dismiss();
        }
    }
}
