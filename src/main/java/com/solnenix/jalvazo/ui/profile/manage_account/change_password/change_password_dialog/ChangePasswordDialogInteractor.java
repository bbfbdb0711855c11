/*
 * Connects the presenter to AccountService: changePassword starts the request, and the outcome
 * comes back as a local broadcast that changeReceiver turns into ChangePasswordListener callbacks.
 * register must run before a request so the finished broadcast is received, and unregister removes
 * the receiver. The listener must be set before a broadcast arrives; the presenter sets itself in
 * its constructor.
 */
package com.solnenix.jalvazo.ui.profile.manage_account.change_password.change_password_dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import base.BaseInteractor;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.JalvaZoWebException;
import com.solnenix.jalvazo.services.AccountService;

public class ChangePasswordDialogInteractor extends BaseInteractor implements ChangePasswordInteractor
{
    private LocalBroadcastManager broadcastManager;
    private ChangePasswordListener listener;
    /**
     * An exception extra takes precedence and reports a failure; only without one does the
     * finished action report success.
     */
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final JalvaZoWebException exception = (JalvaZoWebException) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
            if (exception != null)
            {
                final int errorId = exception.getError().getErrorId();
                // The error id is used as a string resource id, so the listener gets a localized
                // message.
                listener.onChangeFailed(getContext().getString(errorId));
            }
            else
            {
                final String action = intent.getAction();
                if (action != null && action.equals("com.solnenix.jalvazo.services.ACTION_CHANGE_PASSWORD_FINISHED"))
                {
                    listener.onChangeSucceeded();
                }
            }
        }
    };

    ChangePasswordDialogInteractor(final Context context)
    {
        super(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void unregister()
    {
        broadcastManager.unregisterReceiver(changeReceiver);
    }

    @Override
    public void register()
    {
        // The anonymous IntentFilter subclass uses an initializer block to add its single action,
        // so only the finished broadcast reaches the receiver.
        broadcastManager.registerReceiver(changeReceiver, new IntentFilter()
        {
            {
                addAction("com.solnenix.jalvazo.services.ACTION_CHANGE_PASSWORD_FINISHED");
            }
        });

    }

    @Override
    public void changePassword(final AccountVO account, final String oldPassword, final String newPassword, final String repeatPassword)
    {
        AccountService.changePassword(getContext(), account, oldPassword, newPassword, repeatPassword);
    }

    @Override
    public void setListener(final ChangePasswordListener listener)
    {
        this.listener = listener;
    }
}
