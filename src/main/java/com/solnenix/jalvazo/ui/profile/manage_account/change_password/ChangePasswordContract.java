/*
 * Defines the interactor calls for the password-reset request and, in View, the success and error
 * callbacks that report its result.
 */
package com.solnenix.jalvazo.ui.profile.manage_account.change_password;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.WebError;

public interface ChangePasswordContract {

    void unregisterReceiver();

    void registerReceiver();

    void setView(View view);

    void resetPassword(AccountVO account);

    interface View {

        void onPasswordChanged();

        void showError(WebError error);
    }
}
