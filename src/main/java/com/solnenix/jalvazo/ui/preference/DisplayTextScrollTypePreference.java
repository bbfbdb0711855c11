/*
 * Lets the user pick how text scrolls on the device display from a list fetched over the network.
 * The account and the device must be set before the dialog opens. On show, a background task loads
 * the texts, and its result fills the list, shows an empty state, or closes the dialog, with a
 * toast for errors other than I/O. A click offers the item to the change listener, which either
 * keeps it as selection and summary or undoes the check, and the dialog closes shortly after.
 * Dismissing cancels any load still running and drops the adapter.
 */
package com.solnenix.jalvazo.ui.preference;

import app.util.ToastHelper;
import app.util.ViewUtils;
import util.Logger;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.model.device.DeviceInfoDisplayText;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;

import java.io.IOException;
import java.util.List;

import app.icons.editor.BaseDialogPreference;

/**
 * A {@link Preference} whose value is the scroll type of the text to be scrolled on the JalvaZo
 * display.
 *
 */
public class DisplayTextScrollTypePreference
        extends BaseDialogPreference
        implements AdapterView.OnItemClickListener {

    /**
     * Runnable used to close the Dialog.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            final Dialog dialog = getDialog();
            // The dialog may already be gone or hidden when the delayed call runs, so it is
            // checked first.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    };
    private ViewAnimator viewAnimator;
    private AbsListView listView;
    private DisplayTextAdapter adapter;

    private LoadDisplayTextsTask loadTask;

    private AccountVO account;
    private DeviceVO device;
    private DeviceInfoDisplayText selectedText;

    public DisplayTextScrollTypePreference(Context context) {
        super(context);
    }

    public DisplayTextScrollTypePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayTextScrollTypePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DisplayTextScrollTypePreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public CharSequence getPositiveButtonText() {
        // No positive button
        return null;
    }

    private void cancelLoad() {
        // Only a task still pending or running is cancelled; true interrupts its thread, and a
        // cancelled AsyncTask skips onPostExecute, so no stale result reaches the list.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    private void startLoad(AccountVO account, DeviceVO device) {
        loadTask = new LoadDisplayTextsTask(account, device);
        // THREAD_POOL_EXECUTOR lets the load run alongside other tasks instead of queuing on the
        // serial default executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showItems(List<DeviceInfoDisplayText> result) {
        // Add the items to the list.
        if (result == null || result.isEmpty()) {
            if (adapter != null) {
                adapter.setItems(null);
            }
            ViewUtils.setDisplayedChildIfChanged(viewAnimator, 1);
            return;
        }

        // One adapter is created per dialog showing and is reused when a later load replaces its
        // items.
        if (adapter == null) {
            adapter = new DisplayTextAdapter(getContext(), result);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(result);
        }

        // Select the right item...
        if (selectedText != null && !TextUtils.isEmpty(selectedText.getScrollType())) {
            int index = adapter.findPositionOf(selectedText.getScrollType());
            if (index != -1) {
                listView.setItemChecked(index, true);
            }
        }

        ViewUtils.setDisplayedChildIfChanged(viewAnimator, 2);
    }

    @Override
    protected void onDialogShow(DialogInterface dialog) {
        super.onDialogShow(dialog);

        // Without an account or a device there is nothing to request, so the dialog is closed at
        // once.
        if (account == null) {
            Logger.warn("DisplayTextScrollTypePreference", "Account not set");
            dialog.dismiss();
            return;
        }
        if (device == null) {
            Logger.warn("DisplayTextScrollTypePreference", "Device not set");
            dialog.dismiss();
            return;
        }

        // Any earlier load is cancelled first, so only the newest result is delivered.
        cancelLoad();
        startLoad(account, device);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent because the dialog supplies its own container.
        View view = inflater.inflate(R.layout.list_view_dialog_layout, null);

        viewAnimator = (ViewAnimator) view.findViewById(R.id.view_animator);
        listView = (AbsListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        cancelLoad();
        // Dropping the adapter makes the next showItems build a new one and set it on the list
        // view that is current then.
        this.adapter = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // A listener that rejects the item leaves the old selection in place, and the check mark
        // from the click is removed.
        if (callChangeListener(item)) {
            setSelectedText((DeviceInfoDisplayText) item);
        } else {
            listView.setItemChecked(position, false);
        }

        // The list is disabled so no second click lands, and the dialog closes after 180 ms so the
        // check mark is briefly visible.
        listView.setEnabled(false);
        listView.postDelayed(dismissRunnable, 180);
    }

    public void setAccount(AccountVO account) {
        this.account = account;
    }

    public void setDevice(DeviceVO device) {
        this.device = device;
    }

    public void setSelectedText(DeviceInfoDisplayText selectedText) {
        this.selectedText = selectedText;
        // The summary follows the selection; a null selection gives a null summary.
        setSummary(getLabel(selectedText));
    }

    private static CharSequence getLabel(DeviceInfoDisplayText displayText) {
        if (displayText == null) {
            return null;
        }
        String title = displayText.getTitle();
        // The title is preferred and an empty title falls back to the scroll type; for example,
        // title "" and type "left" gives "left".
        return TextUtils.isEmpty(title) ? displayText.getScrollType() : title;
    }

    private static final class DisplayTextAdapter
            extends ObjectListAdapter {

        public DisplayTextAdapter(Context context, List items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when none is passed in, and the root of
            // that layout is used as a TextView.
            if (view == null) {
                view = getInflater().inflate(R.layout.check_item_center, parent, false);
            }

            ((TextView) view).setText(getLabel((DeviceInfoDisplayText) getItem(position)));

            return view;
        }

        public int findPositionOf(String scrollType) {
            int count = this.getCount();
            // A linear scan that returns the first match, or -1 if none; the caller passes only a
            // non-empty scroll type, so equals is never called on null.
            for (int i = 0; i < count; i++) {
                DeviceInfoDisplayText displayText = (DeviceInfoDisplayText) this.getItem(i);
                if (scrollType.equals(displayText.getScrollType())) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Task that loads display texts
     */
    private final class LoadDisplayTextsTask extends AsyncTask<Void, Void, RequestResult<List<DeviceInfoDisplayText>>> {
        private final AccountVO account;
        private final DeviceVO device;

        LoadDisplayTextsTask(AccountVO account, DeviceVO device) {
            this.account = account;
            this.device = device;
        }

        @Override
        protected RequestResult<List<DeviceInfoDisplayText>> doInBackground(Void... params) {
            return fetch(params);
        }

        @Override
        protected void onPostExecute(RequestResult<List<DeviceInfoDisplayText>> result) {
            deliverResult(result);
        }

        protected RequestResult<List<DeviceInfoDisplayText>> fetch(Void... params) {
            try {
                // Runs on a pool thread; any exception is wrapped into the returned result instead
                // of being thrown.
                return JalvaZo.Display.getTextList(getContext(),
                        ApiClientFactory.getInstance(getContext()).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT, account, device);
            } catch (Exception e) {
                return new RequestResult(e);
            }
        }

        protected void deliverResult(RequestResult<List<DeviceInfoDisplayText>> result) {
            Dialog dialog = getDialog();
            // A missing dialog means the result is no longer wanted, so it is dropped.
            if (dialog == null) {
                return;
            }

            if (result.exception != null) {
                // I/O failures close the dialog without a toast; any other error shows a toast
                // first.
                if (!(result.exception instanceof IOException)) {
                    ToastHelper.getInstance().showToast(getContext(), R.string.error_could_not_load_display_texts, Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            } else {
                showItems(result.result);
            }
        }
    }
}
