/*
 * Shows toasts through one shared instance that remembers the last Toast and its text. When the
 * same text is shown again, the existing toast is shown again instead of a new one being made.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.StringRes;

import java.lang.ref.WeakReference;
import util.Logger;

public final class ToastHelper {

    private final static String tag = "Q";
    private WeakReference<Toast> lastToast;
    private CharSequence lastText;

    private ToastHelper() {

    }

    private static ToastHelper instance;

    public static synchronized ToastHelper getInstance() {
        if (instance == null) instance = new ToastHelper();
        return instance;
    }

    public Toast showToast(Context context, @StringRes int textId, int duration) {
        CharSequence text = context.getText(textId);
        return showText(context, text, duration);
    }

    public Toast showText(Context context, CharSequence text, int duration) {
        Toast toast = lastToast != null ? lastToast.get() : null;
        // A new toast is made when the previous one has been collected or the text differs, and a
        // reused toast keeps the duration it was first given.
        if (toast == null || !TextUtils.equals(text, lastText)) {
            toast = Toast.makeText(context, text, duration);
            lastToast = new WeakReference<>(toast);
            lastText = text;
        }
        try {
            toast.show();
        } catch (RuntimeException e) {
            Logger.logError(tag, "Unable to show toast message \"" + text + "\"", e);
        }
        return toast;
    }
}
