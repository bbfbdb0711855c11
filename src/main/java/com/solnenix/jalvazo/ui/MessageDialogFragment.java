/*
 * Shows a message in an alert dialog with one OK button; dismissing it starts an optional intent
 * and finishes the host activity. The static show methods post to a shared main-thread Handler,
 * and ShowDialogRunnable creates the fragment and shows it only if the host BaseActivity still
 * allows fragment transactions, otherwise nothing appears.
 */
package com.solnenix.jalvazo.ui;

import dialog.AlertDialogBuilder;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import com.solnenix.jalvazo.R;

public final class MessageDialogFragment extends DialogFragment {
    private CharSequence message;
    /**
     * Optional; when set it is started on dismissal, before the activity finishes.
     */
    private Intent intent;

    private final static Object handlerLock = new Object();
    /**
     * Created once from the first caller's main looper and shared by all later calls.
     */
    private static Handler handler;

    /**
     * The message is always stored; the intent key is written only for a non-null intent, so
     * onCreate reads null for it otherwise.
     */
    public static MessageDialogFragment newInstance(Context context, CharSequence message, Intent intent) {
        final Bundle args = new Bundle();
        args.putCharSequence(".extras.MESSAGE", message);
        if (intent != null) {
            args.putParcelable(".extras.INTENT", intent);
        }
        return (MessageDialogFragment) Fragment.instantiate(context, MessageDialogFragment.class.getName(), args);
    }

    public static void show(BaseActivity activity, CharSequence message) {
        showWithIntent(activity, message, null);
    }

    public static void showWithIntent(BaseActivity activity, CharSequence message, Intent intent) {
        if (handler == null) {
            synchronized (handlerLock) {
                if (handler == null) {
                    handler = new Handler(activity.getMainLooper());
                }
            }
        }
        // Posting defers the show to a later main-loop pass instead of doing it in the caller's
        // frame.
        handler.post(new ShowDialogRunnable(activity, message, intent));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Missing arguments or a missing message fail fast in onCreate; the intent is optional.
        if (args == null) {
            throw new RuntimeException("No arguments supplied");
        }

        this.message = args.getCharSequence(".extras.MESSAGE");
        if (this.message == null) {
            throw new RuntimeException("No message supplied");
        }

        this.intent = args.getParcelable(".extras.INTENT");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener of its own; pressing it dismisses the dialog, which
        // reaches onDismiss.
        return new AlertDialogBuilder(getActivity())
                .setMessage(this.message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final Activity activity = getActivity();
        // A detached fragment does nothing; otherwise the activity finishes whether or not an
        // intent was supplied.
        if (activity != null) {
            if (intent != null) {
                activity.startActivity(intent);
            }
            activity.finish();
        }
    }

    private final static class ShowDialogRunnable implements Runnable {
        private final BaseActivity activity;
        private final CharSequence message;
        private final Intent intent;

        ShowDialogRunnable(BaseActivity activity, CharSequence message, Intent intent) {
            this.activity = activity;
            this.message = message;
            this.intent = intent;
        }

        @Override
        public void run() {
            final MessageDialogFragment dlg = newInstance(this.activity, this.message, this.intent);
            // The fragment is built first, but if transactions are disallowed at run time it is
            // never shown and the request is lost.
            if (this.activity.areFragmentTransactionsAllowed()) {
                dlg.show(this.activity.getFragmentManager(), null);
            }
        }
    }
}
