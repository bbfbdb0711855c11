/*
 * Runs manage account requests through the account service and turns the resulting local
 * broadcasts into listener callbacks. It also does local work: writing a changed name or email to
 * the accounts content provider, and logging out to the welcome screen. Results only arrive
 * between register and unregister, and the listener must be set before then. A failed deletion
 * gets its own callback so the presenter can show a failure instead of the exception message;
 * every other failure passes the exception's localized message.
 */
package com.solnenix.jalvazo.ui.profile.manage_account;

import app.provider.ProviderContract;
import util.Logger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import base.BaseInteractor;

import com.solnenix.jalvazo.content.provider.ProviderReturnedNullException;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;
import com.solnenix.jalvazo.services.AccountService;
import com.solnenix.jalvazo.ui.WelcomeActivity;

import settings.AppSettings;

public class ManageAccountInteractor extends BaseInteractor implements ManageAccountContract
{
    private LocalBroadcastManager broadcastManager;
    private ManageAccountListener listener;

    ManageAccountInteractor(Context context) {
        super(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Exception exception = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
            String action = intent.getAction();

            if (exception != null) {
                // The exception branch runs before the null-action check, so an exception on an
                // intent with no action still reaches onError.
                if (action != null && action.equalsIgnoreCase("com.solnenix.jalvazo.services.ACTION_DELETE_ACCOUNT_FINISHED"))
                    listener.onDeleteFailed();
                else
                    listener.onError(exception.getLocalizedMessage());
                return;
            }

            if (action == null) return;

            switch (intent.getAction()) {

                case "com.solnenix.jalvazo.services.ACTION_DELETE_ACCOUNT_FINISHED":
                    listener.onAccountDeleted();
                    break;

                case "com.solnenix.jalvazo.services.ACTION_CHANGE_NAME_FINISHED":
                    String newName = intent.getStringExtra(".extras.NEW_NAME");
                    // A rename result without the new name, or a fetch result without user info,
                    // is dropped with no callback.
                    if (newName != null)
                        listener.onNameChanged(newName);
                    break;

                case "com.solnenix.jalvazo.services.ACTION_FETCH_USER_INFO_FINISHED":
                    UserInfo userInfo = intent.getParcelableExtra(".extras.USER_INFO");
                    if (userInfo != null)
                        listener.onUserInfoFetched(userInfo);
                    break;
            }

        }
    };

    @Override
    public void unregister() {
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void register() {
        broadcastManager.registerReceiver(receiver, new IntentFilter() {{
            addAction("com.solnenix.jalvazo.services.ACTION_CHANGE_NAME_FINISHED");
            addAction("com.solnenix.jalvazo.services.ACTION_CHANGE_PASSWORD_FINISHED");
            addAction("com.solnenix.jalvazo.services.ACTION_DELETE_ACCOUNT_FINISHED");
            addAction("com.solnenix.jalvazo.services.ACTION_FETCH_USER_INFO_FINISHED");
        }});
    }

    @Override
    public void changeName(AccountVO account, String name) {
        AccountService.changeName(getContext(), account, name);
    }

    @Override
    public void fetchUserInfo(AccountVO account) {
        AccountService.fetchUserInfo(getContext(), account);
    }

    @Override
    public void logout() {
        final Context context = getContext();
        // -1 means no account is selected
        AppSettings.getInstance(context).setAccountId(-1L);

        // makeRestartActivityTask clears the current task and starts the welcome screen as its new
        // root, so back navigation does not return to this account's screens.
        Intent intent = Intent.makeRestartActivityTask(new ComponentName(context, WelcomeActivity.class));
        context.startActivity(intent);
    }

    @Override
    public void deleteAccount(AccountVO account, String password) {
        AccountService.deleteAccount(getContext(), account, password);
    }

    @Override
    public AccountVO updateAccount(AccountVO account, String name, String email) {
        ContentValues accountValues = new ContentValues();

        // A value is written only when it is non-empty and differs from the stored one: with a
        // name equal to account.name and a new email, only account_login goes into the update.
        if (name != null && !TextUtils.isEmpty(name) && !name.equals(account.name)) {
            accountValues.put("account_name", name);
        }
        if (email != null && !TextUtils.isEmpty(email) && !email.equals(account.login)) {
            accountValues.put("account_login", email);
        }

        // Returns null when nothing changed, which the presenter treats as keeping the current
        // account and simply redisplaying it.
        if (accountValues.size() == 0) return null;

        // The row is updated first and then read back, so the returned account reflects what the
        // provider stored rather than the inputs.
        getContext().getContentResolver().update(ProviderContract.Accounts.buildUriFromId(account.id), accountValues, null, null);
        try {
            AccountVO updatedAccount = AccountVO.getById(getContext().getContentResolver(), account.id);
            return updatedAccount;
        } catch (ProviderReturnedNullException e) {
            Logger.error(ManageAccountInteractor.class.getSimpleName(), "Failed to update account");
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void setListener(ManageAccountListener listener) {
        this.listener = listener;
    }
}
