/*
 * Drives the activation screen. start registers for broadcasts, shows the account e-mail and
 * begins polling user info; stop unregisters and ends the polling. Polled info with a confirmed
 * e-mail makes this account the active one, and an account-change broadcast stops polling and
 * closes the screen. resend shows loading until the resend-finished callback clears it.
 */
package com.solnenix.jalvazo.ui.login.account_activation;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;

import activation.AccountActivationScreen;
import activation.ScreenPresenter;

public final class AccountActivationPresenter implements ScreenPresenter, AccountActivationContract.ActivationListener
{

    /**
     * The handler is bound to the looper of the thread that builds the presenter, and the poll
     * task runs there.
     */
    private Handler handler = new Handler();

    private final AccountActivationScreen view;
    private final AccountActivationContract interactor;
    private AccountVO account;

    // Re-fetches the user info every 10 seconds until stopped
    private Runnable pollTask = new Runnable()
    {
        @Override
        public void run()
        {
            // The next run is scheduled before the fetch, so polling carries on whatever the fetch
            // does.
            handler.postDelayed(this, 10000L);
            interactor.fetchUserInfo(account);
        }
    };

		/**
		 * The presenter registers itself with both the view and the interactor, so no caller has
		 * to keep a reference.
		 */
		AccountActivationPresenter(@NonNull AccountVO account,
											   @NonNull AccountActivationScreen view,
											   @NonNull AccountActivationContract interactor)
		{
				setAccount(account);

		        this.view = view;
		        view.setPresenter(this);

		        this.interactor = interactor;
		        interactor.setListener(this);
		    }

		@Override
    public void onError()
    {
        view.showError();
    }

    @Override
    public void onResendFinished()
    {
        view.setLoading(false);
        view.showResendFinished();
    }

		@Override
		public void onAccountChanged()
		{
				stop();
				view.closeScreen();
		}

		@Override
		public void onUserInfo(@Nullable UserInfo info)
		{
				// Only non-null info with a confirmed e-mail acts; otherwise polling simply
				// continues.
				if (info != null && info.getEmailConfirmation())
				{
						interactor.setActiveAccount(account.id);
				}
		}

		@Override
    public void start()
    {
        interactor.registerReceiver();
        view.showAccountEmail(account.login);
        // post rather than postDelayed makes the first fetch run at once, giving runs at about 0
        // s, 10 s, 20 s and so on.
        handler.post(pollTask);
    }

    @Override
    public void stop()
    {
        interactor.unregisterReceiver();
        handler.removeCallbacks(pollTask);
    }

    @Override
    public void resend()
    {
        view.setLoading(true);
        interactor.resendActivationEmail(account);
    }

	@Override
	public void setAccount(AccountVO account)
	{
		this.account = account;
	}
}
