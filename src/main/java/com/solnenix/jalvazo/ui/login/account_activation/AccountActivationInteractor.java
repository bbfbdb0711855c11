/*
 * Carries out activation requests by delegating to AccountService and AppSettings. It reports the
 * outcomes back through a single ActivationListener. Results arrive as local broadcasts, so
 * registerReceiver must be called before they are expected and unregisterReceiver once they are
 * not. setListener must run before registration, because onReceive calls the listener without a
 * null check.
 */
package com.solnenix.jalvazo.ui.login.account_activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;
import com.solnenix.jalvazo.services.AccountService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import base.BaseInteractor;
import settings.AppSettings;

public class AccountActivationInteractor extends BaseInteractor implements AccountActivationContract
{

	private ActivationListener listener;

	private LocalBroadcastManager broadcastHelper;

	public AccountActivationInteractor(@NonNull Context context)
	{
		super(context);
		this.broadcastHelper = LocalBroadcastManager.getInstance(context);
	}

	@Override
	public void setListener(ActivationListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setActiveAccount(long activeAccountId)
	{
		@NonNull Context context = getContext();
		AppSettings.getInstance(context)
				.setAccountId(activeAccountId);
	}

	@Override
	public void fetchUserInfo(AccountVO account)
	{
		@NonNull Context context = getContext();
		AccountService.fetchUserInfo(context, account);
	}

	@Override
	public void resendActivationEmail(AccountVO account)
	{
		@NonNull Context context = getContext();
		AccountService.resendActivationEmail(context, account, account.login);
	}

	@NonNull
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Exception exception = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
			if (exception != null)
			{
				listener.onError();
				return;
			}

			@Nullable String action = intent.getAction();
			if (action != null)
			{
				switch (action)
				{
					case "com.solnenix.jalvazo.services.ACTION_RESEND_ACTIVATION_EMAIL_FINISHED":
					{
						listener.onResendFinished();
						break;
					}
					case "com.solnenix.jalvazo.services.ACTION_FETCH_USER_INFO_FINISHED":
					{
						// If the intent carries no USER_INFO extra, onUserInfo receives null.
						UserInfo info = intent.getParcelableExtra(".extras.USER_INFO");
						listener.onUserInfo(info);
						break;
					}
					case "com.solnenix.jalvazo.ACTION_ACCOUNT_CHANGED":
					{
						listener.onAccountChanged();
						break;
					}
				}
			}
		}
	};

	@Override
	public void registerReceiver()
	{
		// The filter is built in an anonymous-subclass initializer. Its three actions match the
		// cases handled in onReceive.
		broadcastHelper.registerReceiver(receiver, new IntentFilter()
		{{
				addAction("com.solnenix.jalvazo.services.ACTION_RESEND_ACTIVATION_EMAIL_FINISHED");
				addAction("com.solnenix.jalvazo.services.ACTION_FETCH_USER_INFO_FINISHED");
				addAction("com.solnenix.jalvazo.ACTION_ACCOUNT_CHANGED");
		}});
	}

	@Override
	public void unregisterReceiver()
	{
		broadcastHelper.unregisterReceiver(receiver);
	}
}
