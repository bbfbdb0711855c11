/*
 * Starts a password reset through AccountService and reports the result to the View by listening
 * for app-local broadcasts between registerReceiver and unregisterReceiver. The view must be set
 * before any broadcast arrives, because both outcomes call it.
 */
package com.solnenix.jalvazo.ui.profile.manage_account.change_password;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.JalvaZoWebException;
import com.solnenix.jalvazo.services.AccountService;
import base.BaseInteractor;

public class ChangePasswordInteractor extends BaseInteractor implements ChangePasswordContract {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JalvaZoWebException exception = (JalvaZoWebException) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
            // An exception extra takes priority over the action. Its WebError goes to the view
            // unchanged, which leaves the message lookup to the presenter and the fragment.
            if (exception != null) {
                view.showError(exception.getError());
            } else {
                final String action = intent.getAction();
                // Only the reset-finished action counts as success, and the filter admits no other
                // action.
                if (action != null && action.equals("com.solnenix.jalvazo.services.ACTION_RESET_PASSWORD_FINISHED")) {
                    view.onPasswordChanged();
                }
            }
        }
    };
    private LocalBroadcastManager broadcastManager;
    private View view;

    ChangePasswordInteractor(Context context) {
        super(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void unregisterReceiver() {
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void registerReceiver() {
        // The instance initializer of the anonymous filter adds the single action this receiver
        // handles.
        broadcastManager.registerReceiver(receiver, new IntentFilter() {
            {
                addAction("com.solnenix.jalvazo.services.ACTION_RESET_PASSWORD_FINISHED");
            }
        });
    }

    @Override
    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void resetPassword(AccountVO account) {
        AccountService.resetPassword(getContext(), account);
    }
}
