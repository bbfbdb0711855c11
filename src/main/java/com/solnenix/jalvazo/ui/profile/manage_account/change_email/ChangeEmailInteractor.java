/*
 * Starts account requests through AccountService and turns their completion broadcasts into calls
 * on the registered View. Results arrive only while the receiver is registered with the app-local
 * LocalBroadcastManager. setView must be called before any result arrives, because every branch of
 * onReceive calls the view. The presenter drives this: it calls setView in its constructor, and
 * registerReceiver and unregisterReceiver from start and stop.
 */
package com.solnenix.jalvazo.ui.profile.manage_account.change_email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.JalvaZoWebException;
import com.solnenix.jalvazo.model.web.UserInfo;
import com.solnenix.jalvazo.services.AccountService;
import base.BaseInteractor;

public class ChangeEmailInteractor extends BaseInteractor implements ChangeEmailContract {

    private LocalBroadcastManager broadcastManager;
    /**
     * An exception extra takes priority over the action. When one is present, its error id is
     * turned into a resource string and shown, whichever of the four actions carried it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JalvaZoWebException exception = (JalvaZoWebException) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
            if (exception != null) {
                int errorId = exception.getError().getErrorId();
                View view = ChangeEmailInteractor.this.view;
                view.showError(getContext().getString(errorId));
            } else {
                final String action = intent.getAction();
                // A null action, or any action other than the four cases, ends without a callback.
                if (action != null) {
                    switch (action) {
                        case "com.solnenix.jalvazo.services.ACTION_FETCH_USER_INFO_FINISHED":
                            // This can be null when the extra is missing; the presenter's
                            // showUserInfo handles that by returning early.
                            UserInfo userInfo = intent.getParcelableExtra(".extras.USER_INFO");
                            view.showUserInfo(userInfo);
                            break;
                        case "com.solnenix.jalvazo.services.ACTION_CHANGE_EMAIL_FINISHED":
                            String email = intent.getStringExtra(".extras.EMAIL");
                            view.onEmailChanged(email);
                            break;
                        case "com.solnenix.jalvazo.services.ACTION_RESEND_ACTIVATION_EMAIL_FINISHED":
                            view.onResendFinished();
                            break;
                        case "com.solnenix.jalvazo.services.ACTION_REMOVE_ACTIVATION_EMAIL_FINISHED":
                            view.onActivationEmailRemoved();
                            break;
                    }
                }
            }
        }
    };
    private View view;

    ChangeEmailInteractor(Context context) {
        super(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void setView(View listener) {
        this.view = listener;
    }

    @Override
    public void unregisterReceiver() {
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void registerReceiver() {
        // The anonymous IntentFilter subclass adds the four completion actions in its instance
        // initializer. An action left out here would never reach onReceive.
        broadcastManager.registerReceiver(receiver, new IntentFilter() {
            {
                addAction("com.solnenix.jalvazo.services.ACTION_FETCH_USER_INFO_FINISHED");
                addAction("com.solnenix.jalvazo.services.ACTION_CHANGE_EMAIL_FINISHED");
                addAction("com.solnenix.jalvazo.services.ACTION_RESEND_ACTIVATION_EMAIL_FINISHED");
                addAction("com.solnenix.jalvazo.services.ACTION_REMOVE_ACTIVATION_EMAIL_FINISHED");
            }
        });
    }

    @Override
    public void fetchUserInfo(AccountVO account) {
        AccountService.fetchUserInfo(getContext(), account);
    }

    @Override
    public void changeEmail(AccountVO account, String email) {
        AccountService.changeEmail(getContext(), account, email);
    }

    @Override
    public void resendActivationEmail(AccountVO account, String email) {
        AccountService.resendActivationEmail(getContext(), account, email);
    }

    /**
     * Makes the same AccountService.changeEmail call as changeEmail, so both methods end in the
     * same service request.
     */
    @Override
    public void requestEmailChange(AccountVO account, String email) {
        AccountService.changeEmail(getContext(), account, email);
    }
}
