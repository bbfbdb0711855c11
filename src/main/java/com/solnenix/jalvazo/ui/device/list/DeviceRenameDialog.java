/*
 * Shows a dialog for renaming one device. The OK button is enabled only for a new, non-empty name
 * of at most 25 characters. onCreate reads the account and device from the arguments,
 * onCreateDialog builds the view, and onShow takes over the OK button, registers a local broadcast
 * receiver and pre-fills the current name. Confirming sends the name to StoreService and shows
 * progress. The finished broadcast then passes the stored name to the listener, or toasts the
 * error, and dismisses the dialog. The receiver is unregistered on dismiss and on cancel.
 */
package com.solnenix.jalvazo.ui.device.list;

import dialog.AlertDialogBuilder;

import util.Logger;
import app.util.ToastHelper;
import app.util.NetworkUtils;
import app.util.ViewUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.services.StoreService;

public final class DeviceRenameDialog extends DialogFragment implements TextWatcher, DialogInterface.OnShowListener {

    private final ToastHelper toaster = ToastHelper.getInstance();
    private DeviceRenameListener listener;
    private LocalBroadcastManager broadcastManager;
    private ViewAnimator progressAnimator;
    private EditText nameInput;
    private Button confirmButton;
    private AccountVO account;
    private DeviceVO device;

    private final BroadcastReceiver renameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This action string must match the filter registered in onShow, or the dialog never
            // leaves its loading state.
            if (".action.ACTION_DEVICE_SET_NAME_FINISHED".equals(intent.getAction())) {
                Exception exc = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
                if (exc != null) {
                    if (isAdded()) {
                        showError(exc);
                    }
                }
                else {
                    if (listener != null) {
                        // The name reported to the listener comes from the broadcast extra, not
                        // from the input field.
                        String deviceName = intent.getStringExtra(".extra.DEVICE_NAME");
                        listener.onDeviceRenamed(DeviceRenameDialog.this, deviceName);
                    }

                    Logger.log("RenameDeviceDialog", "Rename device finished");
                }
                setLoading(false);
                dismissAllowingStateLoss();
            }
        }
    };

    interface DeviceRenameListener {
        void onDeviceRenamed(DeviceRenameDialog dialog, String newDeviceName);
    }

    public static DeviceRenameDialog newInstance(AccountVO account, DeviceVO device) {
        Bundle args = new Bundle();
        args.putParcelable("extras.EXTRA_ACCOUNT", account);
        args.putParcelable("extras.EXTRA_DEVICE", device);

        DeviceRenameDialog instance = new DeviceRenameDialog();
        instance.setArguments(args);
        return instance;
    }

    private void onConfirm(Activity activity, DialogInterface dialog, int which) {
        // Without an account nothing is sent and the progress view is not shown.
        if (account != null) {
            setLoading(true);
            String deviceName = nameInput.getText().toString();
            StoreService.setDeviceName(activity, account, device, deviceName);
        }
    }

    private void unregisterReceiver(DialogInterface dialog) {
        broadcastManager.unregisterReceiver(renameReceiver);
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

    public void setListener(DeviceRenameListener listener) {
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
        String name = s.toString();
        // Empty names and names over 25 characters are rejected; a 26-character name keeps the
        // button disabled.
        boolean valid = !TextUtils.isEmpty(name) && name.length() <= 25;
        // A change of case alone, such as "Kitchen" to "kitchen", counts as the same name; if
        // device.name is null this is false, so any valid name is accepted.
        boolean nameIsSame = name.equalsIgnoreCase(device.name);
        confirmButton.setEnabled(valid && !nameIsSame);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getContext() != null) {
            broadcastManager = LocalBroadcastManager.getInstance(getContext());
        }

        if (getArguments() != null) {
            account = getArguments().getParcelable("extras.EXTRA_ACCOUNT");
            device = getArguments().getParcelable("extras.EXTRA_DEVICE");
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Buttons exist only after show; this assignment must come before setText below, because
        // setText calls afterTextChanged, which uses confirmButton.
        confirmButton = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
        confirmButton.setEnabled(false);
        // Keep the dialog open until the rename finished broadcast arrives.
        confirmButton.setOnClickListener(v -> onConfirm(getActivity(), dialog, Dialog.BUTTON_POSITIVE));

        broadcastManager.registerReceiver(renameReceiver, new IntentFilter(".action.ACTION_DEVICE_SET_NAME_FINISHED"));
        if (getActivity() != null) {
            // show keyboard
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
        }

        // Pre-filling the current name makes afterTextChanged leave the button disabled, and the
        // selection places the cursor after the last character.
        final String name = device.name;
        if (name != null) {
            nameInput.setHint(name);
            nameInput.setText(name);
            nameInput.setSelection(name.length());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        broadcastManager.unregisterReceiver(renameReceiver);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // All three are required; otherwise a default dialog is returned and nameInput stays
        // unset.
        if (activity != null && account != null && device != null) {
            final View view = View.inflate(activity, R.layout.dialog_rename_device, null);
            nameInput = (EditText) view.findViewById(android.R.id.text1);

            progressAnimator = (ViewAnimator) view.findViewById(R.id.progressAnimator);

            nameInput.addTextChangedListener(this);

            Dialog dialog = new AlertDialogBuilder(activity, R.style.AlarmDaysDialogTheme)
                    .setTitle(R.string.rename_device_title)
                    .setView(view)
                    .setPositiveButton(R.string.ok, (d, which) -> onConfirm(activity, d, which))
                    .setNegativeButton(R.string.cancel, (d, which) -> d.dismiss()).create();

            dialog.setOnShowListener(this);
            // Cancel by back or an outside touch also unregisters the receiver.
            dialog.setOnCancelListener(d -> unregisterReceiver(d));
            return dialog;
        }

        return super.onCreateDialog(savedInstanceState);
    }
}
