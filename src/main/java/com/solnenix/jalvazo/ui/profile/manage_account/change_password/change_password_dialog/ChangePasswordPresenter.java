package com.solnenix.jalvazo.ui.profile.manage_account.change_password.change_password_dialog;

import app.util.PasswordPatterns;

import com.solnenix.jalvazo.model.local.AccountVO;

import passwordcontract.ChangePasswordCallbacks;
import passwordcontract.ChangePasswordView;

/**
 * Presenter of the change password feature.
 */
public class ChangePasswordPresenter implements ChangePasswordCallbacks, ChangePasswordInteractor.ChangePasswordListener
{

	// View
	private final ChangePasswordView view;
	// Interactor
	private final ChangePasswordInteractor interactor;
	// Account
	private AccountVO account;

	/**
	 * The presenter attaches to the view and becomes the interactor's listener before start() can
	 * call register(), so a result never reaches a null listener.
	 */
	ChangePasswordPresenter(final ChangePasswordView view, final ChangePasswordInteractor interactor, final AccountVO account)
	{
		this.view = view;
		// Attach presenter
		this.view.attachPresenter(this);

		this.interactor = interactor;
		this.interactor.setListener(this);
		setAccount(account);
	}

	@Override
	public void onRepeatChanged(final String userInput)
	{
		view.showRepeatError(isValidPassword(userInput));
	}

	@Override
	public void onOldPasswordChanged(final String userInput)
	{
		// The old password only needs at least 5 characters: "abcd" fails and "abcde" passes.
		final boolean isValid = userInput.length() >= 5;
		view.showOldPasswordError(isValid);
	}

	@Override
	public void onChangeSucceeded()
	{
		view.setLoading(false);
		view.onPasswordChanged();
	}

	@Override
	public void onChangeFailed(final String error)
	{
		view.setLoading(false);
		view.showError(error);
	}

	@Override
	public void validateFields(final String oldPassword, final String newPassword, final String repeatPassword)
	{
		// Check that the fields are not empty.
		final boolean fieldsFilled = !oldPassword.isEmpty() && !newPassword.isEmpty() && !repeatPassword.isEmpty();
		// Check if all of the passwords values are not equal.
		final boolean fieldsAreNotTheSame = !oldPassword.equals(newPassword) && !oldPassword.equals(repeatPassword);
		// Check that new password and repeat password are equals.
		final boolean fieldsAreEquals = newPassword.equals(repeatPassword);
		// Enable the submit button if all conditions are met.
		final boolean enabled = fieldsFilled && fieldsAreNotTheSame && fieldsAreEquals;
		view.setSubmitEnabled(enabled);
	}

	@Override
	public void setAccount(final AccountVO account)
	{
		this.account = account;
	}

	@Override
	public void submitPassword(final String oldPassword, final String newPassword, final String repeatPassword)
	{
		// Loading is shown before the request is sent. Both onChangeSucceeded and onChangeFailed
		// clear it.
		view.setLoading(true);
		interactor.changePassword(account, oldPassword, newPassword, repeatPassword);
	}

	@Override
	public void start()
	{
		interactor.register();
	}

	@Override
	public void stop()
	{
		interactor.unregister();
	}

	@Override
	public void onPasswordChanged(final String newPassword)
	{
		view.showPasswordError(isValidPassword(newPassword));
	}

	/**
	 * Checks if the password is valid. A password is valid if matches the
	 * {@link app.util.PasswordPatterns#PASSWORD} pattern.
	 *
	 * @param password The password to check.
	 * @return True if the password is valid or false otherwise.
	 */
	private boolean isValidPassword(final String password)
	{
		// Criteria for checking the passwords
		return PasswordPatterns.PASSWORD.matcher(password).matches();
	}
}
