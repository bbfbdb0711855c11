/*
 * Pairs the account-activation data operations (resend mail, fetch user info, switch the active
 * account, broadcast registration) with ActivationListener, through which their results return.
 */
package com.solnenix.jalvazo.ui.login.account_activation;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;

public interface AccountActivationContract
{
    interface ActivationListener
    {
        void onError();

        void onResendFinished();

		    void onUserInfo(UserInfo info);

        void onAccountChanged();
    }

    void resendActivationEmail(AccountVO account);

		void fetchUserInfo(AccountVO account);

    void setListener(ActivationListener listener);

		void setActiveAccount(long id);

    void registerReceiver();

    void unregisterReceiver();

}
