/*
 * Shows the profile in a single-fragment layout and connects it to a ProfilePresenter. onCreate
 * reuses a fragment already held by the fragment manager, or adds a new one if there is none. It
 * then builds a new presenter for that fragment each time, and onAccountLoaded passes the loaded
 * account on to it.
 */
package com.solnenix.jalvazo.ui.profile.profile;

import android.os.Bundle;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.BaseAccountActivity;

import app.util.FragmentUtils;

import profilecontract.ProfileCallbacks;
import profilecontract.ProfileFragment;

/**
 * Profile activity
 */
public final class ProfileActivity extends BaseAccountActivity
{

	private ProfileCallbacks profilePresenter;

	@Override
	public String getGAScreenName()
	{
		return "User Profile";
	}

	@Override
	public void onAccountLoaded(final AccountVO accountVO)
	{
		super.onAccountLoaded(accountVO);
		profilePresenter.setAccount(accountVO);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_fragment);
		ProfileFragment profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Create the fragment if it does not exist yet
		if (profileFragment == null)
		{
			profileFragment = ProfileFragment.newInstance();
			// Add the fragment into the support manager
			FragmentUtils.addFragmentSupport(getSupportFragmentManager(), profileFragment, R.id.fragment_container);
		}
		profilePresenter = new ProfilePresenter(profileFragment);
	}
}
