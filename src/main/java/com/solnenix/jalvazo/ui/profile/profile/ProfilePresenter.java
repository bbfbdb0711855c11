/*
 * Holds the account given by setAccount, and start shows its name and login; start reads account
 * fields, so setAccount must run before start.
 */
package com.solnenix.jalvazo.ui.profile.profile;

import com.solnenix.jalvazo.model.local.AccountVO;

import profilecontract.ProfileCallbacks;
import profilecontract.ProfileView;

/**
 * Presenter
 */
public class ProfilePresenter implements ProfileCallbacks
{
	// View
	private final ProfileView view;
	//Account
	private AccountVO account;

	ProfilePresenter(final ProfileView view)
	{
		this.view = view;
		view.attachPresenter(this);
	}

	@Override
	public void setAccount(final AccountVO account)
	{
		this.account = account;
	}

	@Override
	public void start()
	{
		view.showProfile(account.name, account.login);
	}

}
