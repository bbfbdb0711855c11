/*
 * Contract for a change-password backend: call register before changePassword and unregister
 * afterwards, with results delivered to the ChangePasswordListener as success or an error message.
 */
package com.solnenix.jalvazo.ui.profile.manage_account.change_password.change_password_dialog;

import com.solnenix.jalvazo.model.local.AccountVO;

public interface ChangePasswordInteractor
{
	void unregister();

	void register();

	void changePassword(AccountVO account, String oldPassword, String newPassword, String repeatPassword);

	void setListener(ChangePasswordListener listener);

	interface ChangePasswordListener
	{
		void onChangeSucceeded();

		void onChangeFailed(String error);
	}
}
