/*
 * Subclass of AppCompat's AlertDialog.Builder in which each overridden setter calls the parent
 * setter and returns this, so the static type of the chain stays AlertDialogBuilder. Setters that
 * are not overridden here, such as setView with a layout resource or the neutral button, still
 * return AlertDialog.Builder, and a chain through them loses setPositiveButtonRes. The dialog
 * itself is built by the parent's create or show.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * AlertDialog.Builder whose setters return this type, so calls can be chained into
 * setPositiveButtonRes and the result kept as an AlertDialogBuilder.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }

    /**
     * themeResId goes to the parent unchanged and picks the dialog's theme.
     */
    public AlertDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public AlertDialogBuilder setTitle(CharSequence title) {
        // The parent stores the value; returning this rather than the parent's result is what
        // keeps the subclass type.
        super.setTitle(title);
        return this;
    }

    @Override
    public AlertDialogBuilder setTitle(@StringRes int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public AlertDialogBuilder setIcon(Drawable icon) {
        super.setIcon(icon);
        return this;
    }

    @Override
    public AlertDialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public AlertDialogBuilder setMessage(@StringRes int messageId) {
        super.setMessage(messageId);
        return this;
    }

    /**
     * Only the View overload is overridden; setView with a layout resource returns the parent
     * type.
     */
    @Override
    public AlertDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public AlertDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // Both the CharSequence and the string resource overloads are covered, so either form
        // keeps the chain typed.
        super.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setPositiveButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    /**
     * Same as setPositiveButton with a string resource.
     */
    public AlertDialogBuilder setPositiveButtonRes(@StringRes int textId, DialogInterface.OnClickListener listener) {
        // Goes through the overridden int overload above, so the button text is resolved by the
        // parent from the string resource.
        return setPositiveButton(textId, listener);
    }

    @Override
    public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setNegativeButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }
}
