/*
 * Defines the calls a presenter makes on the change-email interactor and, in View, the callbacks
 * the interactor uses to report results. setView links the two, and registerReceiver and
 * unregisterReceiver bracket the period in which results are delivered.
 */
package com.solnenix.jalvazo.ui.profile.manage_account.change_email;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;

public interface ChangeEmailContract {

    void setView(View listener);

    void unregisterReceiver();

    void registerReceiver();

    void fetchUserInfo(AccountVO account);

    void changeEmail(AccountVO account, String email);

    void resendActivationEmail(AccountVO account, String email);

    void requestEmailChange(AccountVO account, String email);

    interface View {

        void showError(String message);

        void showUserInfo(UserInfo userInfo);

        void onActivationEmailRemoved();

        void onEmailChanged(String email);

        void onResendFinished();
    }
}
