/*
 * Shows a string-resource toast on the main thread. showMessage posts message code 1 to a handler
 * bound to the main looper, and handleMessage resolves the text and passes it to the shared
 * ToastHelper. Each new request removes any pending one, so only the latest queued toast is shown.
 * The application context from the first getInstance call is held weakly.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.StringRes;

import java.lang.ref.WeakReference;

public final class ToastHandler extends Handler {

    private final WeakReference<Context> contextRef;
    private final ToastHelper toaster = ToastHelper.getInstance();

    private ToastHandler(Context context) {
        super(context.getMainLooper());
        this.contextRef = new WeakReference<>(context);
    }

    private static ToastHandler instance;

    public static synchronized ToastHandler getInstance(Context context) {
        if (instance == null) instance = new ToastHandler(context.getApplicationContext());
        return instance;
    }

    public void showMessage(@StringRes int textResId, int duration) {
        removeMessages(1);
        sendMessage(obtainMessage(1, textResId, duration, null));
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Context context = contextRef.get();
                if (context == null) return;
                CharSequence message;
                if (msg.arg1 != -1) message = context.getText(msg.arg1);
                else {
                    // An arg1 of -1 means the text comes from obj instead of a resource, and
                    // having neither one is an error.
                    message = (CharSequence) msg.obj;
                    if (message == null) throw new IllegalArgumentException("No text res id nor text object is passed");
                }
                toaster.showText(context, message, msg.arg2);
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
