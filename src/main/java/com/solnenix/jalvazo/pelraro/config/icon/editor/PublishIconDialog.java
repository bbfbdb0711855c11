/*
 * A dialog for naming an icon, choosing a category from a list loaded from the server, and
 * uploading the icon contents in the background, reporting progress to a ResultCallback. Attaching
 * to the window starts CategoriesLoadTask, which fills CategoryAdapter, and the spinner selection
 * stores categoryId for later use. On show, an existing icon's stored name is published at once
 * when loadOnly is false; otherwise the input page is shown and the positive button validates the
 * typed name. PublishTask sends a new or an edited icon and may download the returned icon binary
 * to attach it as Base64. The callback then receives the result and the dialog dismisses.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import app.util.NetworkUtils;
import utils.RegexPatterns;
import app.util.ToastHelper;
import app.util.ViewUtils;
import util.Logger;

import input.RegexInputFilter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.api.client.http.HttpRequestFactory;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestResult2;
import com.solnenix.jalvazo.pelraro.config.icon.Base64IconInfo;
import com.solnenix.jalvazo.pelraro.config.icon.Base64IconUtils;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.IconCategory;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;

import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PublishIconDialog extends AlertDialog implements DialogInterface.OnShowListener,
        DialogInterface.OnCancelListener, AdapterView.OnItemSelectedListener {
    private final AccountVO account;
    private final IconContents contents;
    private final Base64IconInfo existingIcon;
    /**
     * When true, an existing icon is sent with publishIcon rather than publishEditedIcon, and
     * onShow never publishes automatically.
     */
    private final boolean loadOnly;
    private final ResultCallback publishCallback;
    private final InputMethodManager inputMethodManager;
    private PublishTask publishTask;
    private ViewAnimator animator;
    private CategoriesLoadTask loadTask;
    private EditText nameInput;
    private CategoryAdapter categoryAdapter;
    /**
     * Stays null until the spinner reports a selection; whatever value it holds when publishing
     * starts is passed to PublishTask.
     */
    private String categoryId;
    private Activity activity;

    PublishIconDialog(Context context, AccountVO account, ResultCallback publishCallback, IconContents contents, Base64IconInfo existingIcon, boolean loadOnly, FragmentActivity activity) {
        super(context);

        this.account = account;
        this.contents = contents;
        this.existingIcon = existingIcon;
        this.loadOnly = loadOnly;
        this.activity = activity;
        this.publishCallback = publishCallback;

        inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        final LayoutInflater inflater = LayoutInflater.from(context);

        setTitle(R.string.publish_dialog_title);
        // Null listeners here let onShow install a plain click listener on the positive button in
        // the input path, so a name that fails validation leaves the dialog open.
        setButton(BUTTON_POSITIVE, context.getText(R.string.publish), (DialogInterface.OnClickListener) null);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);

        setView(createView(inflater));
        setOnShowListener(this);
        setOnCancelListener(this);
    }

    /**
     * Only an unfinished task is cancelled; cancel(true) also interrupts its worker thread if it
     * is already running.
     */
    private void cancelLoadTask() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    /**
     * Any earlier load is cancelled first, so a repeated attach never leaves two loads filling the
     * adapter.
     */
    private void startLoadTask() {
        cancelLoadTask();
        loadTask = new CategoriesLoadTask(account);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Animator child 0 is the name input page and child 1 is the page shown while publishing.
     */
    private View createView(LayoutInflater inflater) {
        final View view = inflater.inflate(R.layout.dialog_icon_publish, null);

        animator = view.findViewById(R.id.animator);
        nameInput = view.findViewById(R.id.name_input);
        final Spinner categorySpinner = view.findViewById(R.id.category_spinner);

        categoryAdapter = new CategoryAdapter(activity);

        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(this);

        // The pattern matches one digit, ASCII letter, whitespace character or hyphen.
        ViewUtils.addFilter(nameInput, new RegexInputFilter("[0-9A-Za-z\\s\\-]"));
        // The keyboard and the visible soft-input mode are requested only when the field gains
        // focus, which onShow forces by clearing and re-requesting focus.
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

        // The stored name is appended, which leaves the cursor at its end. When loadOnly is false,
        // child 1 is shown from creation so the input page does not appear before onShow starts
        // the automatic publish.
        if (existingIcon != null) {
            if (!TextUtils.isEmpty(existingIcon.getName())) {
                nameInput.append(existingIcon.getName());
            }

            if (!loadOnly) {
                ViewUtils.setDisplayedChildIfChanged(animator, 1);
            }
        }

        return view;
    }

    /**
     * Turning off cancelling stops a back press from firing onCancelled while the upload runs.
     * onStarted is called before the task is queued.
     */
    private void startPublish(String name, String category) {
        setCancelable(false);
        cancelPublishTask();

        publishCallback.onStarted();
        publishTask = new PublishTask(name, category);
        publishTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The raw length is checked first, then the trimmed length. For example, "a " passes the first
     * check with length 2, but trims to "a" with length 1 and is rejected. On success, the
     * keyboard and both buttons are hidden before the progress page is shown.
     */
    private void validateAndPublish(CharSequence name) {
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

        startPublish(validatedName, categoryId);
    }

    private void cancelPublishTask() {
        if (publishTask != null && publishTask.getStatus() != AsyncTask.Status.FINISHED) {
            publishTask.cancel(true);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoadTask();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        publishCallback.onCancelled();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelLoadTask();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Every adapter item is cast to IconCategory, and its id is kept in string form for the
        // request.
        categoryId = String.valueOf(((IconCategory) parent.getItemAtPosition(position)).getId());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Nothing to do.
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (existingIcon != null && !loadOnly && existingIcon.getName() != null
                && existingIcon.getName().trim().length() >= 2) {
            // The stored name meets the same two-character check as typed input.
            validateAndPublish(existingIcon.getName());
        } else {
            // Without a usable stored name the input view is shown so a name can be entered.
            ViewUtils.setDisplayedChildIfChanged(animator, 0);
            // Clearing focus first guarantees a focus change, so the focus listener fires and
            // shows the keyboard.
            nameInput.clearFocus();
            nameInput.requestFocus();

            getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            validateAndPublish(nameInput.getText());
                        }
                    });
        }
    }

    /**
     * onStarted is called when a publish begins, onPublished with the task result before the
     * dialog dismisses, and onCancelled when the user cancels the dialog.
     */
    public interface ResultCallback {
        void onCancelled();

        void onPublished(RequestResult2<Base64IconInfo> result);

        void onStarted();
    }

    private final class CategoriesLoadTask extends AsyncTask<Void, Void, RequestResult<List<IconCategory>>> {
        private final String threadName = "CategoriesLoadTask";

        private final AccountVO account;

        CategoriesLoadTask(AccountVO account) {
            this.account = account;
        }

        @Override
        protected RequestResult<List<IconCategory>> doInBackground(Void... unused) {
            Thread.currentThread().setName(threadName);
            try {
                final Context appContext = activity.getApplicationContext();
                final HttpRequestFactory requestFactory = ApiClientFactory.getInstance(activity).getDefaultRequestFactory();
                return JalvaZoWeb.Icons.getFilteredCategories(appContext, requestFactory, account);
            } catch (CertificateException ex) {
                return new RequestResult<>(ex);
            }
        }

        @Override
        protected void onPostExecute(RequestResult<List<IconCategory>> result) {
            onCategoriesLoaded(result);
        }

        private void onCategoriesLoaded(RequestResult<List<IconCategory>> result) {
            // A result that arrives after the dialog has closed or the activity is finishing is
            // dropped without touching the views.
            if (!isShowing() || activity.isFinishing()) {
                return;
            }
            // On error, a toast describes the failure and the dialog dismisses rather than
            // cancels, so onCancelled is not called.
            if (result.exception != null) {
                ToastHelper.getInstance().showText(activity.getApplicationContext(),
                        activity.getText(NetworkUtils.getErrorStringRes(result.exception, false)),
                        Toast.LENGTH_LONG);
                dismiss();
                return;
            }

            // Categories are sorted by IconCategory's natural order; isGroupStart compares
            // neighbours, so items that share a group must end up adjacent.
            Collections.sort(result.result);
            categoryAdapter.setItems(result.result);
        }
    }

    private final class PublishTask extends AsyncTask<Void, Void, RequestResult2<Base64IconInfo>> {
        private final String iconName;
        private final String categoryId;

        PublishTask(String iconName, String categoryId) {
            this.iconName = iconName;
            this.categoryId = categoryId;
        }

        @Override
        protected RequestResult2<Base64IconInfo> doInBackground(Void... unused) {
            return publishIcon(unused);
        }

        @Override
        protected void onPostExecute(RequestResult2<Base64IconInfo> result) {
            onPublished(result);
        }

        /**
         * Runs on the worker thread. The icon is sent first; when the response carries an icon,
         * its URL may then be used to fetch the binary contents, which are attached as Base64. The
         * request result is returned whether or not that fetch succeeds.
         */
        protected RequestResult2<Base64IconInfo> publishIcon(Void... unused) {
            final ApiClientFactory webService;
            try {
                webService = ApiClientFactory.getInstance(getContext());
            } catch (CertificateException e) {
                return new RequestResult2<>(e);
            }
            final PublishIcon publishIcon = new PublishIcon();
            publishIcon.setName(iconName);
            publishIcon.setBody(PublishIconDialog.this.contents);
            publishIcon.setCategory(categoryId);

            final RequestResult2<Base64IconInfo> result;
            // An existing icon with loadOnly false is updated by its id; every other case uploads
            // a new icon.
            if (existingIcon != null && !loadOnly) {
                result = JalvaZoWeb.Icons.publishEditedIcon(getContext().getApplicationContext(),
                        webService.getDefaultRequestFactory(), account, publishIcon,
                        existingIcon.getId());
            } else {
                result = JalvaZoWeb.Icons
                        .publishIcon(getContext().getApplicationContext(),   webService.getDefaultRequestFactory(), account, publishIcon);
            }

            boolean hasPayload = result.result != null || result.errorPayload != null;

            if (hasPayload) {
                // The icon may come back either as the result or as the error payload
                final Base64IconInfo icon = result.result != null ? result.result : (Base64IconInfo) result.errorPayload;

                final String urlString = icon.getUrl();

                // With an empty URL, no download is attempted and the icon is returned without
                // fetched contents.
                if (!TextUtils.isEmpty(urlString)) {

                    final Pattern urlPattern = RegexPatterns.ICON_URL;
                    final Matcher matcher = urlPattern.matcher(urlString);

                    // The URL must match ICON_URL in full before it is requested; otherwise it is
                    // only logged.
                    if (matcher.matches()) {
                        try {

                            final RequestResult<byte[]> content = JalvaZoWeb.Icons.getIconContentsBinary(getContext().getApplicationContext(),   webService.getDefaultRequestFactory(), account,
                                    urlString);

                            // A fetch that returns no bytes leaves the icon's Base64 contents
                            // unchanged.
                            if (content.result != null) {
                                Base64IconUtils.setBase64Icon(icon, content.result);
                            }

                        } catch (OutOfMemoryError e) {
                            Logger.logException("PublishDialog", "OutOfMemoryError when reading icon GIF and encoding it to Base64", e);
                        }
                    } else {
                        Logger.log("PublishDialog", "Response contains invalid \"url\": " + urlString);

                    }
                }
            }
            return result;
        }

        /**
         * The callback runs on the main thread before dismiss, which does not count as a cancel.
         */
        protected void onPublished(RequestResult2<Base64IconInfo> result) {
            publishCallback.onPublished(result);
            dismiss();
        }
    }

    /**
     * Shows each category by name and draws a separator above the first item of each new group in
     * the drop-down list.
     */
    private static final class CategoryAdapter extends ObjectListAdapter {
        CategoryAdapter(Context context) {
            super(context);
        }

        /**
         * Position 0 never starts a group. Any other position starts one when its group id differs
         * from the previous item's. For example, group ids [1, 1, 2] give false, false, true.
         */
        private boolean isGroupStart(Integer position) {
            return position != 0 && ((IconCategory) getItem(position)).getGroupId()
                    != ((IconCategory) getItem(position - 1)).getGroupId();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            final ViewGroup itemRoot;
            // A recycled row is reused as is; only its text and separator visibility are reset.
            if (convertView == null) {
                itemRoot = (ViewGroup) getInflater().
                        inflate(R.layout.spinner_item_icon_category_dropdown, parent, false);
            } else {
                itemRoot = (ViewGroup) convertView;
            }
            ((TextView) itemRoot.findViewById(R.id.name_text)).setText(
                    ((IconCategory) getItem(position)).getName());

            final View separator = itemRoot.findViewById(R.id.separator_view);
            if (isGroupStart(position)) {
                separator.setVisibility(View.VISIBLE);
            } else {
                separator.setVisibility(View.GONE);
            }

            return itemRoot;
        }

        /**
         * The collapsed spinner shows only the name, with no separator.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView itemTextView;
            if (convertView == null) {
                itemTextView = (TextView) getInflater().
                        inflate(R.layout.spinner_item_icon_category_root, parent, false);
            } else {
                itemTextView = (TextView) convertView;
            }
            itemTextView.setText(((IconCategory) getItem(position)).getName());
            return itemTextView;
        }
    }
}
