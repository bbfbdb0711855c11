/*
 * Runs a change-password dialog with old, new and repeat fields, and hands all decisions to a
 * ChangePasswordPresenter built in the constructor, which attaches itself here through
 * attachPresenter. Text edits and editor actions send per-field checks to the presenter, then call
 * validateFields; the presenter answers through setSubmitEnabled, and the show*Error methods
 * toggle each layout's error state. onShow starts the presenter (registering the result receiver)
 * and takes over the positive button's click handling, and onCancel stops it. While a request
 * runs, setLoading hides both buttons and flips to the progress child; the presenter later calls
 * onPasswordChanged or showError.
 */
package com.solnenix.jalvazo.ui.profile.manage_account.change_password.change_password_dialog;

import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;

import text.TextWatcherAdapter;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;

import java.util.Objects;

import passwordcontract.ChangePasswordCallbacks;
import passwordcontract.ChangePasswordView;

/**
 * The change password dialog.
 */
public class ChangePasswordDialog extends AlertDialog implements ChangePasswordView, DialogInterface.OnShowListener,
        DialogInterface.OnCancelListener, View.OnClickListener, TextView.OnEditorActionListener
{
	protected final ToastHelper toaster = ToastHelper.getInstance();

	/**
	 * Set by attachPresenter while the presenter is constructed in this dialog's constructor, so
	 * it is non-null before any listener can fire.
	 */
	private ChangePasswordCallbacks presenter;
	private ViewAnimator flipper;
	private TextInputLayout oldPasswordLayout;
	private TextInputLayout passwordLayout;
	private TextInputLayout repeatLayout;
	private TextInputEditText oldPasswordField;
	private TextInputEditText passwordField;
	private TextInputEditText repeatField;
	/**
	 * requireNonNull makes construction fail with a NullPointerException if the input method
	 * service is unavailable.
	 */
	private final InputMethodManager inputMethodManager;

	public ChangePasswordDialog(final Context context, final AccountVO account)
	{
		super(context);
		final Object inputMethodService = getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager = Objects.requireNonNull((InputMethodManager) inputMethodService);
		setTitle(R.string.password_change);
		// The listeners are null because the buttons only exist once the dialog is shown; onShow
		// then sets this dialog as the positive button's click listener, replacing the default
		// handling that would dismiss the dialog.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.reset), (DialogInterface.OnClickListener) null);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
		final ChangePasswordInteractor interactor = new ChangePasswordDialogInteractor(context);
		// The instance is not stored: its constructor wires it to this dialog and to the
		// interactor, and those references keep it alive.
		new ChangePasswordPresenter(this, interactor, account);
		final View customView = inflateContent(LayoutInflater.from(context));
		setView(customView);
		setOnShowListener(this);
		setOnCancelListener(this);
	}


	/**
	 * Reads the raw, untrimmed text of all three fields; the presenter decides whether submit may
	 * be enabled and calls back setSubmitEnabled.
	 */
	private void validateFields()
	{
		final String oldPassword = oldPasswordField.getText().toString();
		final String newPassword = passwordField.getText().toString();
		final String repeatPassword = repeatField.getText().toString();
		presenter.validateFields(oldPassword, newPassword, repeatPassword);
	}

	private View inflateContent(final LayoutInflater inflater)
	{
		// Inflate the view
		final View view = inflater.inflate(R.layout.dialog_change_password, null);
		// setLoading shows child 1 while a request runs and child 0 otherwise.
		flipper = view.findViewById(R.id.change_password_flipper);
		// Get the text inputs for the fields
		oldPasswordLayout = view.findViewById(R.id.change_password_old_password);
		passwordLayout = view.findViewById(R.id.change_password_password);
		repeatLayout = view.findViewById(R.id.change_password_repeat);
		// Set the listener to each editText. Also register the listener to validate the fields on
		// the editor action.
		oldPasswordField = view.findViewById(R.id.password_change_old_password_text);
		oldPasswordField.addTextChangedListener(new PasswordTextWatcher(oldPasswordField));
		// Only the old password field gets this listener; onShow focuses it, so the keyboard opens
		// when the dialog appears.
		oldPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View view, final boolean focus)
			{
				if (focus)
				{
					inputMethodManager.showSoftInput(oldPasswordField, InputMethodManager.SHOW_IMPLICIT);
					final Window window = getWindow();
					Objects.requireNonNull(window);
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
			}
		});
		oldPasswordField.setOnEditorActionListener(this);
		passwordField = view.findViewById(R.id.password_change_password_text);
		passwordField.addTextChangedListener(new PasswordTextWatcher(passwordField));
		passwordField.setOnEditorActionListener(this);
		repeatField = view.findViewById(R.id.password_change_repeat_text);
		repeatField.addTextChangedListener(new PasswordTextWatcher(repeatField));
		repeatField.setOnEditorActionListener(this);
		return view;
	}

	@Override
	public void attachPresenter(final Object presenter)
	{
		// Throws ClassCastException if the object is not a ChangePasswordCallbacks.
		setPresenter((ChangePasswordCallbacks) presenter);
	}

	/**
	 * Shows or hides the error level of the password field
	 *
	 * @param isValid True if the valid passwords, or false otherwise.
	 */
	@Override
	public void showPasswordError(final boolean isValid)
	{
		if (!isValid)
		{
			// Setting an error message turns the layout's error state on; setSubmitEnabled and
			// PasswordTextWatcher read that state, so it must be cleared with
			// setErrorEnabled(false) for the button to become usable.
			passwordLayout.setError(getContext().getString(R.string.manage_account_change_password_rules));
		}
		else
		{
			passwordLayout.setErrorEnabled(false);
		}
	}

	@Override
	public void setLoading(final boolean loading)
	{
		// INVISIBLE rather than GONE keeps the buttons' space, so the dialog does not change size
		// while loading.
		getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		ViewUtils.setDisplayedChildIfChanged(flipper, loading ? 1 : 0);
	}

	/**
	 * Shows or hides the error level of the repeat field
	 *
	 * @param isValid True if the valid passwords or false otherwise.
	 */
	@Override
	public void showRepeatError(final boolean isValid)
	{
		if (!isValid)
		{
			repeatLayout.setError(getContext().getString(R.string.manage_account_change_password_rules));
		}
		else
		{
			repeatLayout.setErrorEnabled(false);
		}
	}

	/**
	 * Shows or hides the error level of the old password field.
	 *
	 * @param isValid true if the password has 5 an more characters or false otherwise.
	 */
	@Override
	public void showOldPasswordError(final boolean isValid)
	{
		if (!isValid)
		{
			final String error = getContext().getResources()
					.getQuantityString(R.plurals.manage_account_change_password_min_chars, 5, 5);
			oldPasswordLayout.setError(error);
		}
		else
		{
			oldPasswordLayout.setErrorEnabled(false);
		}
	}

	public void setPresenter(final ChangePasswordCallbacks presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public void showError(final String message)
	{
		if (message == null)
		{
			getContext().getString(R.string.error);
		}
		toaster.showText(getContext(), message, Toast.LENGTH_LONG);
	}

	/**
	 * Called when the password was changed.
	 */
	@Override
	public void onPasswordChanged()
	{
		// Dismiss the dialog and show a success message.
		dismiss();
		toaster.showToast(getContext(), R.string.email_confirmation_confirmed, Toast.LENGTH_LONG);
	}

	@Override
	public void onCancel(final DialogInterface dialog)
	{
		// Unregisters the broadcast receiver that presenter.start registered in onShow.
		presenter.stop();
	}

	@Override
	public void onClick(final View view)
	{
		// Only attached to the positive button, in onShow.
		final Context context = getContext();
		// Check network connectivity before submit.
		if (!NetworkUtils.isNetworkConnected(context))
		{
			toaster.showToast(context, R.string.no_internet_connection, Toast.LENGTH_SHORT);
			return;
		}
		final String oldPassword = oldPasswordField.getText().toString();
		final String newPassword = passwordField.getText().toString();
		final String repeatPassword = repeatField.getText().toString();
		// For example, new "abcde1" with repeat "abcde2" shows a toast and sends nothing.
		if (!newPassword.equals(repeatPassword))
		{
			toaster.showToast(context, R.string.manage_account_passwords_not_equal, Toast.LENGTH_SHORT);
		}
		else
		{
			// The presenter switches to loading and starts the service call; the result comes back
			// as a broadcast to the interactor, then to the presenter.
			presenter.submitPassword(oldPassword, newPassword, repeatPassword);
		}
	}

	@Override
	public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event)
	{
		// Unlike the text watcher, this checks the field whether or not it already shows an error,
		// so this is where errors first appear.
		final String text = view.getText().toString();
		final int viewId = view.getId();
		switch (viewId)
		{
		case R.id.password_change_old_password_text:
			presenter.onOldPasswordChanged(text);
			break;
		case R.id.password_change_password_text:
			presenter.onPasswordChanged(text);
			break;
		case R.id.password_change_repeat_text:
			presenter.onRepeatChanged(text);
			break;
		}
		validateFields();
		// Returning false leaves the event unconsumed, so the keyboard's default action still
		// runs.
		return false;
	}

	@Override
	public void onShow(final DialogInterface dialog)
	{
		presenter.start();
		// Submit starts disabled until validation passes.
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		// Start with the old password field focused.
		oldPasswordField.clearFocus();
		oldPasswordField.requestFocus();
		// Default submit event to the positive button.
		getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
	}

	/**
	 * Enables or disables the submit button.
	 *
	 * @param enabled True if the validation was successful or false otherwise.
	 */
	@Override
	public void setSubmitEnabled(final boolean enabled)
	{
		// Check if all the text inputs are error free.
		final boolean errorFree = !oldPasswordLayout.isErrorEnabled() && !passwordLayout.isErrorEnabled() && !repeatLayout.isErrorEnabled();
		// Enable the button if the fields were able to be validate (not empty) and the input layouts
		// are error free.
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled && errorFree);
	}

	/**
	 * After each edit, trims the text and re-checks that field only if its layout already shows an
	 * error, so errors clear as the user types (for example, the old password goes valid once it
	 * reaches 5 characters), then re-validates the whole form.
	 */
	private class PasswordTextWatcher extends TextWatcherAdapter
	{

		PasswordTextWatcher(final TextView view)
		{
			super(view);
		}

		@Override
		public void afterTextChanged(final Editable s)
		{
			final String newText = s.toString().trim();

			final int viewId = getView().getId();
			switch (viewId)
			{
			case R.id.password_change_old_password_text:
				if (oldPasswordLayout.isErrorEnabled())
				{
					presenter.onOldPasswordChanged(newText);
				}
				break;
			case R.id.password_change_password_text:
				if (passwordLayout.isErrorEnabled())
				{
					presenter.onPasswordChanged(newText);
				}
				break;
			case R.id.password_change_repeat_text:
				if (repeatLayout.isErrorEnabled())
				{
					presenter.onRepeatChanged(newText);
				}
				break;
			}
			validateFields();
		}
	}
}
