/*
 * Asks the host activity to request the notification permission, or to note the "Not now" choice,
 * through Listener. The listener is taken from the context in onAttach and cleared in onDetach, so
 * every callback first checks it for null. A button press calls its own callback, and when the
 * dialog then closes onDismiss also calls onDialogDismissed; closing without a button (back press,
 * touch outside) gives only onDialogDismissed.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.solnenix.jalvazo.R;

/**
 * Explains why the app asks for the notification permission. The host activity must implement
 * Listener: it requests the permission on "OK", records the reminder on "Not now", and is told
 * whenever the dialog goes away.
 */
public class NotificationPermissionDialog extends DialogFragment {

    public interface Listener {

        void onNotificationPermissionRequested();

        void onReminderDismissed();

        void onDialogDismissed();
    }

    /**
     * A fixed tag, so the FragmentManager can find this dialog by it.
     */
    private static final String TAG = "NotificationPermissionDialog";

    private Listener listener;

    public void show(FragmentManager fragmentManager) {
        // Always shows under TAG.
        show(fragmentManager, TAG);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Checked on every attach, including re-creation after a configuration change; a host that
        // does not implement Listener makes attach throw.
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new IllegalStateException("Host must implement NotificationPermissionDialog.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to the activity once detached.
        listener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notification_permission_title)
                .setMessage(R.string.notification_permission_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A click can land after onDetach has cleared the listener, so it is
                        // checked here.
                        if (listener != null) {
                            listener.onNotificationPermissionRequested();
                        }
                    }
                })
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onReminderDismissed();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The base call runs first; the host is told last, whichever way the dialog closed.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed();
        }
    }
}
