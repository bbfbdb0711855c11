/*
 * Entry point for account activation. It is reached either through a link whose data URI carries
 * the activation status, or with an unactivated account in the extras. A link is parsed into a
 * UriStatusResult and its message is shown; then, on success, the task restarts at LoginActivity,
 * and otherwise this activity finishes. Without a link, the account goes to an
 * AccountActivationFragment and an AccountActivationPresenter wired to an
 * AccountActivationInteractor.
 */
package com.solnenix.jalvazo.ui.login.account_activation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.FragmentUtils;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UriStatusResult;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.login.LoginActivity;

import activation.AccountActivationFragment;

public class AccountActivationActivity extends BaseActivity
{

	/**
	 * Returns null when the intent has no data URI, which onCreate treats as an ordinary launch
	 * rather than a link.
	 */
	@Nullable
	private UriStatusResult parseLink(Intent intent)
	{
		Uri uri = intent.getData();
		if (uri != null)
		{
			return new UriStatusResult(uri);
		}

		return null;
	}

	private void showMessage(@NonNull String message)
	{
		Context context = this;
		Toast.makeText(context, message, Toast.LENGTH_LONG)
				.show();
	}

	@Override
    @NonNull
    public String getGAScreenName()
    {
        return "Account Activation";
    }

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activation_account);

		{
			UriStatusResult result = parseLink(getIntent());
			if (result != null)
			{
				showMessage(result.getMessage());
				if (result.isSuccess())
				{
					// makeRestartActivityTask makes LoginActivity the root of a fresh task,
					// clearing the existing one.
					Intent intent = Intent.makeRestartActivityTask(new ComponentName(this, LoginActivity.class));
					startActivity(intent);
				}
				else
				{
					finish();
				}

				// Returning skips the fragment setup, since the screen is already leaving.
				return;
			}
		}

		AccountVO account = getIntent().getParcelableExtra("EXTRA_NOT_ACTIVATED_ACCOUNT");
		// After recreation the fragment manager already holds the fragment, so a new one is
		// created and added only when none is found.
		AccountActivationFragment view = (AccountActivationFragment) getFragmentManager().findFragmentById(R.id.content_frame);

		if (view == null)
		{
			view = AccountActivationFragment.newInstance(account);
			FragmentUtils.addFragment(getFragmentManager(), view, R.id.content_frame);
		}

		AccountActivationContract interactor = new AccountActivationInteractor(this);
		// The presenter is not stored here; the view keeps it through setPresenter and the
		// interactor through setListener.
		new AccountActivationPresenter(
				account,
				view,
				interactor);
	}
}
