/*
 * Shows a confirmation dialog for deleting one or more devices, and the delete button is enabled
 * only once the user types the confirmation word. onCreate reads the account and local device ids
 * from the arguments. onCreateDialog resolves each id to a device through the content resolver and
 * builds the title, message and view. onShow takes over the positive button and registers a local
 * broadcast receiver. A confirmed delete sends the devices' remote ids to AccountService and shows
 * progress until the finished broadcast arrives. The receiver then notifies the listener on
 * success or toasts the error, and dismisses the dialog.
 */
package com.solnenix.jalvazo.ui.device.list;

import dialog.AlertDialogBuilder;

import util.Logger;
import app.util.ToastHelper;
import app.util.ViewUtils;
import app.util.NetworkUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.client.util.Joiner;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.services.AccountService;

import java.util.ArrayList;
import java.util.List;

public final class DeviceDeleteDialog extends DialogFragment implements TextWatcher, DialogInterface.OnShowListener {

    private final ToastHelper toaster = ToastHelper.getInstance();
    private DeviceDeleteListener listener;
    private LocalBroadcastManager broadcastManager;
    private ViewAnimator progressAnimator;
    private EditText confirmInput;
    private Button confirmButton;
    /**
     * Local row ids from the arguments; ids without a matching row are dropped when the dialog is
     * built.
     */
    private long[] deviceIds;
    private AccountVO account;
    /**
     * Positive-button callback created in onCreateDialog and reused by the button listener
     * installed in onShow.
     */
    private DialogInterface.OnClickListener confirmListener;

    /**
     * Handles the single "delete finished" action; on both outcomes it hides the progress view and
     * dismisses, so the dialog closes after exactly one result.
     */
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnenix.jalvazo.services.ACTION_DELETE_DEVICES_FINISHED".equals(action)) {
                Exception exc = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
                if (exc != null) {
                    // showError needs a context, so the toast is shown only while the fragment is
                    // attached.
                    if (isAdded()) {
                        showError(exc);
                    }
                }
                else {
                    if (listener != null) {
                        listener.onDevicesDeleted(DeviceDeleteDialog.this);
                    }

                    Logger.log("DeleteDevicesDialog", "Removed devices finished");
                }
                setLoading(false);
                // The state-loss variant tolerates the broadcast arriving after the host has saved
                // its state.
                dismissAllowingStateLoss();
            }
        }
    };

    interface DeviceDeleteListener {
        void onDevicesDeleted(DeviceDeleteDialog dialog);
    }

    public static DeviceDeleteDialog newInstance(AccountVO account, long[] deviceIds) {
        Bundle args = new Bundle();
        args.putParcelable("extras.EXTRA_ACCOUNT", account);
        args.putLongArray("extras.EXTRA_DEVICE_IDS", deviceIds);

        DeviceDeleteDialog instance = new DeviceDeleteDialog();
        instance.setArguments(args);
        return instance;
    }

    private void setLoading(boolean loading) {
        // Loading shows child 0 of the animator (progress) and idle shows child 1 (the input).
        ViewUtils.setDisplayedChildIfChanged(progressAnimator, loading ? 0 : 1);
    }

    private void showError(Throwable exc) {
        Context context = getContext();
        if (context != null) {
            @StringRes int error = NetworkUtils.getErrorStringRes(exc, false);
            toaster.showToast(context, error, Toast.LENGTH_SHORT);
        }
    }

    public void setListener(DeviceDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The whole text must match the localized confirmation word ignoring case, so "DELETE"
        // would match "delete" but "delete " with a trailing space would not.
        boolean enableButton = s.toString().equalsIgnoreCase(getString(R.string.delete_devices_confirm_word));
        confirmButton.setEnabled(enableButton);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getContext() != null) {
            // The manager is fetched once here and used by onShow, onDismiss and the cancel
            // listener.
            broadcastManager = LocalBroadcastManager.getInstance(getContext());
        }

        if (getArguments() != null) {
            account = getArguments().getParcelable("extras.EXTRA_ACCOUNT");
            deviceIds = getArguments().getLongArray("extras.EXTRA_DEVICE_IDS");
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Dialog buttons exist only once the dialog is shown, which is why this lookup happens in
        // onShow rather than onCreateDialog.
        confirmButton = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
        confirmButton.setEnabled(false);
        final DialogInterface shownDialog = dialog;
        // Setting the Button's own click listener replaces AlertDialog's handler, which would
        // dismiss on click, so the dialog stays open with its progress view until the broadcast
        // arrives.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmListener.onClick(shownDialog, Dialog.BUTTON_POSITIVE);
            }
        });

        // Registered each time the dialog is shown. onDismiss unregisters it.
        broadcastManager.registerReceiver(deleteReceiver, new IntentFilter("com.solnenix.jalvazo.services.ACTION_DELETE_DEVICES_FINISHED"));
        if (getActivity() != null) {
            // show keyboard
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(confirmInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Pairs with the registration in onShow.
        broadcastManager.unregisterReceiver(deleteReceiver);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        if (activity != null) {
            final ContentResolver contentResolver = activity.getContentResolver();

            final List<DeviceVO> devices = new ArrayList<>();
            final List<String> remoteIds = new ArrayList<>();
            // Ids whose device lookup returns null are skipped, so count can be smaller than
            // deviceIds.length, down to zero.
            for (long deviceId : deviceIds) {
                final DeviceVO device = DeviceVO.getById(contentResolver, deviceId);
                if (device != null) {
                    devices.add(device);
                    remoteIds.add(device.remoteId);
                }
            }
            final int count = remoteIds.size();

            String title;
            final Resources resources = getResources();
            // One device puts its name in the title; any other count, zero included, uses the
            // plural title, e.g. 3 gives the quantity string for 3 with 3 filled in.
            if (count == 1) {
                title = getString(R.string.delete_device_title, devices.get(0).name);
            }
            else {
                title = resources.getQuantityString(R.plurals.delete_devices_title, count, count);
            }

            // The message gets the confirmation word and the count as format arguments, so it
            // tells the user what to type.
            final String messageTemplate = resources.getQuantityString(R.plurals.delete_devices_message, count, getString(R.string.delete_devices_confirm_word), count);
            final View view = View.inflate(activity, R.layout.dialog_delete_devices, null);
            confirmInput = (EditText) view.findViewById(android.R.id.text1);

            progressAnimator = (ViewAnimator) view.findViewById(R.id.progressAnimator);

            confirmInput.addTextChangedListener(this);

            Dialog dialog = new AlertDialogBuilder(activity, R.style.AlarmDaysDialogTheme)
                    .setTitle(title)
                    .setMessage(messageTemplate)
                    .setView(view)
                    .setPositiveButton(R.string.delete_devices_button, confirmListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without an account nothing is sent. Otherwise the remote ids are
                            // joined with commas, e.g. "a1" and "b2" become "a1,b2", and the
                            // progress view is shown before the service call.
                            if (account != null) {
                                String deviceIds = Joiner.on(',').join(remoteIds);
                                setLoading(true);
                                AccountService.deleteDevices(activity, account, deviceIds);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();

            dialog.setOnShowListener(this);
            // Back or an outside touch cancels the dialog; the receiver is unregistered here as
            // well as in onDismiss.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    broadcastManager.unregisterReceiver(deleteReceiver);
                }
            });
            return dialog;
        }

        // With no activity the fields stay unset and a default dialog is returned.
        return super.onCreateDialog(savedInstanceState);
    }
}
